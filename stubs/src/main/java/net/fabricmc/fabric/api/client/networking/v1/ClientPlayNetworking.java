// Stand-in for Fabric API's client play networking (fabric-networking-api-v1), so the mod can build and run without the game.
// Global receivers by payload id; sends and the server's channel list go through hooks a launcher sets.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    /** Launcher hook: delivers a play payload to the server. */
    public static volatile Consumer<class_8710> sender;
    /** Launcher hook: whether the server declared a receiver for the id. */
    public static volatile Predicate<class_8710.class_9154<?>> serverReceives;

    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> { void receive(T payload, Context context); }

    public interface Context {
        class_310 client();

        class_746 player();

        PacketSender responseSender();
    }

    private record Ctx(class_310 client, class_746 player) implements Context {
        public PacketSender responseSender() { return ClientPlayNetworking::send; }
    }

    /** False when a receiver is already registered for the id. */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        PayloadTypeRegistry.Impl.require(PayloadTypeRegistry.playS2C(), type);
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static boolean canSend(class_8710.class_9154<?> type) {
        Predicate<class_8710.class_9154<?>> hook = serverReceives;
        return hook != null && hook.test(type);
    }

    public static void send(class_8710 payload) {
        PayloadTypeRegistry.Impl.require(PayloadTypeRegistry.playC2S(), payload.method_56479());
        Consumer<class_8710> hook = sender;
        if (hook == null) throw new IllegalStateException("No play connection to send " + payload.method_56479());
        hook.accept(payload);
    }

    /** Launcher entry: hands a payload the server sent to its receiver; false if none. */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> boolean receive(class_310 client, class_746 player, T payload) {
        PlayPayloadHandler<T> receiver = (PlayPayloadHandler<T>) RECEIVERS.get(payload.method_56479());
        if (receiver == null) return false;
        receiver.receive(payload, new Ctx(client, player));
        return true;
    }
}
