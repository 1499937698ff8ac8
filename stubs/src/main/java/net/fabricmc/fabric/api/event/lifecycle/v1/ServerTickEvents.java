// Stand-in for Fabric API's server tick events (fabric-lifecycle-events-v1), so the mod can build and run without the game.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;

public final class ServerTickEvents {
    private ServerTickEvents() {}

    public static final Event<StartTick> START_SERVER_TICK = EventFactory.create(StartTick.class);
    public static final Event<EndTick> END_SERVER_TICK = EventFactory.create(EndTick.class);

    @FunctionalInterface
    public interface StartTick { void onStartTick(MinecraftServer server); }

    @FunctionalInterface
    public interface EndTick { void onEndTick(MinecraftServer server); }
}
