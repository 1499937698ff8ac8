// Stand-in for Fabric API's server configuration networking (fabric-networking-api-v1), so the mod can build and run without the game.
// Global receivers by payload id; sends and the client's channel list go through hooks a launcher sets.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

import net.minecraft.class_8610;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

public final class ServerConfigurationNetworking {
    private ServerConfigurationNetworking() {}

    /** Launcher hook: delivers a configuration payload to the client behind the handler. */
    public static volatile BiConsumer<class_8610, class_8710> sender;
    /** Launcher hook: whether the client behind the handler declared a receiver for the id. */
    public static volatile BiPredicate<class_8610, class_8710.class_9154<?>> clientReceives;

    private static final Map<class_8710.class_9154<?>, ConfigurationPacketHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    @FunctionalInterface
    public interface ConfigurationPacketHandler<T extends class_8710> { void receive(T payload, Context context); }

    public interface Context {
        MinecraftServer server();

        class_8610 networkHandler();

        PacketSender responseSender();
    }

    private record Ctx(MinecraftServer server, class_8610 networkHandler) implements Context {
        public PacketSender responseSender() { return payload -> send(networkHandler, payload); }
    }

    /** False when a receiver is already registered for the id. */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, ConfigurationPacketHandler<T> handler) {
        PayloadTypeRegistry.Impl.require(PayloadTypeRegistry.configurationC2S(), type);
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static boolean canSend(class_8610 handler, class_8710.class_9154<?> type) {
        BiPredicate<class_8610, class_8710.class_9154<?>> hook = clientReceives;
        return hook != null && hook.test(handler, type);
    }

    public static void send(class_8610 handler, class_8710 payload) {
        PayloadTypeRegistry.Impl.require(PayloadTypeRegistry.configurationS2C(), payload.method_56479());
        BiConsumer<class_8610, class_8710> hook = sender;
        if (hook == null) throw new IllegalStateException("No configuration connection to send " + payload.method_56479());
        hook.accept(handler, payload);
    }

    /** Launcher entry: hands a payload the client sent during configuration to its receiver; false if none. */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> boolean receive(MinecraftServer server, class_8610 handler, T payload) {
        ConfigurationPacketHandler<T> receiver = (ConfigurationPacketHandler<T>) RECEIVERS.get(payload.method_56479());
        if (receiver == null) return false;
        receiver.receive(payload, new Ctx(server, handler));
        return true;
    }
}
