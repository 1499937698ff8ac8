// Stand-in for Fabric API's world render events (fabric-rendering-v1), so the mod can build and run without the game.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class WorldRenderEvents {
    private WorldRenderEvents() {}

    /** Fires each frame after the translucent terrain pass. */
    public static final Event<AfterTranslucent> AFTER_TRANSLUCENT = EventFactory.create(AfterTranslucent.class);

    @FunctionalInterface
    public interface AfterTranslucent { void afterTranslucent(WorldRenderContext context); }
}
