// Stand-in for Fabric API's server world events (fabric-lifecycle-events-v1), so the mod can build and run without the game.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

public final class ServerWorldEvents {
    private ServerWorldEvents() {}

    public static final Event<Load> LOAD = EventFactory.create(Load.class);
    public static final Event<Unload> UNLOAD = EventFactory.create(Unload.class);

    @FunctionalInterface
    public interface Load { void onWorldLoad(MinecraftServer server, class_3218 world); }

    @FunctionalInterface
    public interface Unload { void onWorldUnload(MinecraftServer server, class_3218 world); }
}
