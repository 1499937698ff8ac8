package dev.selmetra.vlib.network;

import dev.selmetra.vlib.core.NetworkFingerprint;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5455;
import net.minecraft.class_9129;

/**
 * One typed channel of a {@link VNetwork}: values are encoded into bytes here, travel as a
 * {@link VPayload}, and are decoded on the other side for the channel's receiver.
 */
public final class VChannel<T> {

    private final VNetwork network;
    private final class_2960 id;
    private final NetworkFingerprint.Flow flow;
    private final int limit;
    private final BiConsumer<class_9129, T> encoder;
    private final Function<class_9129, T> decoder;
    /**
     * Volatile, because receive() runs during setup while payloads are delivered on the game
     * thread.
     */
    private volatile Consumer<? super T> receiver;

    VChannel(VNetwork network, class_2960 id, NetworkFingerprint.Flow flow, int limit,
            BiConsumer<class_9129, T> encoder, Function<class_9129, T> decoder) {
        this.network = network;
        this.id = id;
        this.flow = flow;
        this.limit = limit;
        this.encoder = Objects.requireNonNull(encoder, "encoder");
        this.decoder = Objects.requireNonNull(decoder, "decoder");
    }

    /** {@code <modId>:<name>}. */
    public class_2960 id() {
        return id;
    }

    public NetworkFingerprint.Flow flow() {
        return flow;
    }

    /** The most bytes one encoded value may take. */
    public int limit() {
        return limit;
    }

    /**
     * Sets the one receiver of this channel's values; until then arriving values are dropped.
     * It runs on the game thread of the receiving side.
     */
    public synchronized void receive(Consumer<? super T> handler) {
        Objects.requireNonNull(handler, "handler");
        if (receiver != null) {
            throw new IllegalStateException(id + " already has a receiver: set it once");
        }
        receiver = handler;
    }

    /**
     * Sends a value to one player. An encoder failure or a value over the limit throws here, on the
     * sender's thread, before anything is sent.
     */
    public void sendTo(class_3222 player, T value) {
        Objects.requireNonNull(player, "player");
        if (flow != NetworkFingerprint.Flow.TO_CLIENT) {
            throw new IllegalStateException(id + " goes to the server: it cannot be sent to a player");
        }
        byte[] bytes = encode(value, player.method_37908().method_30349());
        network.transport().sendTo(player, this, bytes);
    }

    private byte[] encode(T value, class_5455 registries) {
        Objects.requireNonNull(value, "value");
        class_9129 buf = VNetwork.buffer(null, registries);
        encoder.accept(buf, value);
        byte[] bytes = VNetwork.bytes(buf);
        if (bytes.length > limit) {
            throw new IllegalArgumentException(id + " value of " + bytes.length + " bytes is over its limit of " + limit);
        }
        return bytes;
    }

    /**
     * Decodes the bytes and hands the value to the receiver. Bytes the decoder left unread mean
     * the two sides disagree on the layout, so they throw like any other decode failure.
     */
    void deliver(byte[] bytes, class_5455 registries) {
        class_9129 buf = VNetwork.buffer(bytes, registries);
        T value = decoder.apply(buf);
        int left = buf.readableBytes();
        if (left != 0) {
            throw new IllegalArgumentException(id + " left " + left + " bytes unread");
        }
        Consumer<? super T> handler = receiver;
        if (handler != null) {
            handler.accept(value);
        }
    }
}
