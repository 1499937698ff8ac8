// Stand-in for Minecraft's ServerPlayNetworkHandler (class_3244), so the mod can build and run without the game.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.MinecraftServer;

/** A player's play connection: packets sent wait in the outbox until the launcher delivers them. */
public class class_3244 {
    public final MinecraftServer server;
    public class_3222 field_14140; // the player
    public final List<class_2596<?>> outbox = new CopyOnWriteArrayList<>();
    private volatile boolean open = true;

    public class_3244(MinecraftServer server, class_3222 player) {
        this.server = server;
        this.field_14140 = player;
        player.field_13987 = this;
    }

    public void send(class_2596<?> packet) {
        if (!open) throw new IllegalStateException("The connection is closed");
        outbox.add(packet);
    }
    public boolean isOpen() { return open; }
    public void close() { open = false; }
}
