// Stand-in for Fabric API's server configuration connection events (fabric-networking-api-v1), so the mod can build and run without the game.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_8610;
import net.minecraft.server.MinecraftServer;

public final class ServerConfigurationConnectionEvents {
    private ServerConfigurationConnectionEvents() {}

    /** Fires per connecting client before the configuration tasks run; listeners may add tasks. */
    public static final Event<Configure> BEFORE_CONFIGURE = EventFactory.create(Configure.class);
    public static final Event<Disconnect> DISCONNECT = EventFactory.create(Disconnect.class);

    @FunctionalInterface
    public interface Configure { void onSendConfiguration(class_8610 handler, MinecraftServer server); }

    @FunctionalInterface
    public interface Disconnect { void onConfigureDisconnect(class_8610 handler, MinecraftServer server); }
}
