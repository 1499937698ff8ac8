// Stand-in for Fabric API's server lifecycle events (fabric-lifecycle-events-v1), so the mod can build and run without the game.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    private ServerLifecycleEvents() {}

    public static final Event<ServerStarting> SERVER_STARTING = EventFactory.create(ServerStarting.class);
    public static final Event<ServerStarted> SERVER_STARTED = EventFactory.create(ServerStarted.class);
    public static final Event<ServerStopping> SERVER_STOPPING = EventFactory.create(ServerStopping.class);
    public static final Event<ServerStopped> SERVER_STOPPED = EventFactory.create(ServerStopped.class);

    @FunctionalInterface
    public interface ServerStarting { void onServerStarting(MinecraftServer server); }

    @FunctionalInterface
    public interface ServerStarted { void onServerStarted(MinecraftServer server); }

    @FunctionalInterface
    public interface ServerStopping { void onServerStopping(MinecraftServer server); }

    @FunctionalInterface
    public interface ServerStopped { void onServerStopped(MinecraftServer server); }
}
