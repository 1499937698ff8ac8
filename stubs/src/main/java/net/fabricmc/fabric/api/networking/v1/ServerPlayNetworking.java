// Stand-in for Fabric API's server play networking (fabric-networking-api-v1), so the mod can build and run without the game.
// Global receivers by payload id; sends go through a hook a launcher sets.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.class_3222;
import net.minecraft.class_8710;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {}

    /** Launcher hook: delivers a play payload to the player's client. */
    public static volatile BiConsumer<class_3222, class_8710> sender;

    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> { void receive(T payload, Context context); }

    public interface Context {
        class_3222 player();

        PacketSender responseSender();
    }

    private record Ctx(class_3222 player) implements Context {
        public PacketSender responseSender() { return payload -> send(player, payload); }
    }

    /** False when a receiver is already registered for the id. */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        PayloadTypeRegistry.Impl.require(PayloadTypeRegistry.playC2S(), type);
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** The ids this server receives in play (what a client's canSend sees). */
    public static Set<class_8710.class_9154<?>> getGlobalReceivers() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    public static void send(class_3222 player, class_8710 payload) {
        PayloadTypeRegistry.Impl.require(PayloadTypeRegistry.playS2C(), payload.method_56479());
        BiConsumer<class_3222, class_8710> hook = sender;
        if (hook == null) throw new IllegalStateException("No play connection to send " + payload.method_56479());
        hook.accept(player, payload);
    }

    /** Launcher entry: hands a payload the player's client sent to its receiver; false if none. */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> boolean receive(class_3222 player, T payload) {
        PlayPayloadHandler<T> receiver = (PlayPayloadHandler<T>) RECEIVERS.get(payload.method_56479());
        if (receiver == null) return false;
        receiver.receive(payload, new Ctx(player));
        return true;
    }
}
