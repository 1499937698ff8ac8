// Stand-in for Fabric API's client configuration networking (fabric-networking-api-v1), so the mod can build and run without the game.
// Global receivers by payload id; sends go through a hook a launcher sets.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_310;
import net.minecraft.class_8710;

public final class ClientConfigurationNetworking {
    private ClientConfigurationNetworking() {}

    /** Launcher hook: delivers a configuration payload to the server. */
    public static volatile Consumer<class_8710> sender;

    private static final Map<class_8710.class_9154<?>, ConfigurationPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    @FunctionalInterface
    public interface ConfigurationPayloadHandler<T extends class_8710> { void receive(T payload, Context context); }

    public interface Context {
        class_310 client();

        PacketSender responseSender();
    }

    private record Ctx(class_310 client) implements Context {
        public PacketSender responseSender() { return ClientConfigurationNetworking::send; }
    }

    /** False when a receiver is already registered for the id. */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, ConfigurationPayloadHandler<T> handler) {
        PayloadTypeRegistry.Impl.require(PayloadTypeRegistry.configurationS2C(), type);
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** The ids this client receives during configuration (what the server's canSend sees). */
    public static Set<class_8710.class_9154<?>> getGlobalReceivers() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    public static void send(class_8710 payload) {
        PayloadTypeRegistry.Impl.require(PayloadTypeRegistry.configurationC2S(), payload.method_56479());
        Consumer<class_8710> hook = sender;
        if (hook == null) throw new IllegalStateException("No configuration connection to send " + payload.method_56479());
        hook.accept(payload);
    }

    /** Launcher entry: hands a payload the server sent during configuration to its receiver; false if none. */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> boolean receive(class_310 client, T payload) {
        ConfigurationPayloadHandler<T> receiver = (ConfigurationPayloadHandler<T>) RECEIVERS.get(payload.method_56479());
        if (receiver == null) return false;
        receiver.receive(payload, new Ctx(client));
        return true;
    }
}
