// Stand-in for Fabric API's client tick events (fabric-lifecycle-events-v1), so the mod can build and run without the game.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_310;

public final class ClientTickEvents {
    private ClientTickEvents() {}

    public static final Event<StartTick> START_CLIENT_TICK = EventFactory.create(StartTick.class);
    public static final Event<EndTick> END_CLIENT_TICK = EventFactory.create(EndTick.class);

    @FunctionalInterface
    public interface StartTick { void onStartTick(class_310 client); }

    @FunctionalInterface
    public interface EndTick { void onEndTick(class_310 client); }
}
