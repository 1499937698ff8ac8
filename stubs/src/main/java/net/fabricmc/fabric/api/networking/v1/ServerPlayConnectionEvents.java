// Stand-in for Fabric API's server play connection events (fabric-networking-api-v1), so the mod can build and run without the game.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayConnectionEvents {
    private ServerPlayConnectionEvents() {}

    /** A player's play connection is ready (before its player entity is added to the world). */
    public static final Event<Join> JOIN = EventFactory.create(Join.class);
    public static final Event<Disconnect> DISCONNECT = EventFactory.create(Disconnect.class);

    @FunctionalInterface
    public interface Join { void onPlayReady(class_3244 handler, PacketSender sender, MinecraftServer server); }

    @FunctionalInterface
    public interface Disconnect { void onPlayDisconnect(class_3244 handler, MinecraftServer server); }
}
