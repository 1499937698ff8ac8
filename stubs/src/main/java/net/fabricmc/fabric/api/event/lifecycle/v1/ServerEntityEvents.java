// Stand-in for Fabric API's server entity events (fabric-lifecycle-events-v1), so the mod can build and run without the game.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_1297;
import net.minecraft.class_3218;

public final class ServerEntityEvents {
    private ServerEntityEvents() {}

    /** An entity was added to (loaded into) a server world. */
    public static final Event<Load> ENTITY_LOAD = EventFactory.create(Load.class);

    @FunctionalInterface
    public interface Load { void onLoad(class_1297 entity, class_3218 world); }
}
