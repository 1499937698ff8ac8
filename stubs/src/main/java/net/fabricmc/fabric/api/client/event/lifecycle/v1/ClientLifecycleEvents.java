// Stand-in for Fabric API's client lifecycle events (fabric-lifecycle-events-v1), so the mod can build and run without the game.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_310;

public final class ClientLifecycleEvents {
    private ClientLifecycleEvents() {}

    public static final Event<ClientStopping> CLIENT_STOPPING = EventFactory.create(ClientStopping.class);

    @FunctionalInterface
    public interface ClientStopping { void onClientStopping(class_310 client); }
}
