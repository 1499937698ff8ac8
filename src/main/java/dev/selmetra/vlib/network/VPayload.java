package dev.selmetra.vlib.network;

import java.util.Objects;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * The one custom payload every channel travels in: the channel's type and the bytes its codec
 * wrote. Decoding into the channel's value happens later, in {@link VNetwork#received}.
 */
public record VPayload(class_8710.class_9154<VPayload> type, byte[] bytes) implements class_8710 {

    public VPayload {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(bytes, "bytes");
    }

    /** The payload type for a channel or hello id. */
    public static class_8710.class_9154<VPayload> type(class_2960 id) {
        return new class_8710.class_9154<>(id);
    }

    /**
     * The wire codec: a length-prefixed byte array. Both sides refuse more than {@code limit}
     * bytes, the sender before anything is written.
     */
    public static class_9139<class_2540, VPayload> codec(class_8710.class_9154<VPayload> type, int limit) {
        Objects.requireNonNull(type, "type");
        if (limit < 0) {
            throw new IllegalArgumentException("limit " + limit + " is negative");
        }
        return new class_9139<>() {
            @Override
            public VPayload decode(class_2540 buf) {
                // The length is checked against the limit before the array is made.
                return new VPayload(type, buf.method_10803(limit));
            }

            @Override
            public void encode(class_2540 buf, VPayload payload) {
                if (payload.bytes.length > limit) {
                    throw new IllegalArgumentException("A payload of " + payload.bytes.length
                            + " bytes is over its limit of " + limit);
                }
                buf.method_10813(payload.bytes);
            }
        };
    }

    @Override
    public class_8710.class_9154<VPayload> method_56479() {
        return type;
    }
}
