// Stand-in for Fabric API's payload type registry (fabric-networking-api-v1), so the mod can build and run without the game.
// One registry per phase and direction maps payload ids to codecs and refuses an id twice.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2540;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public interface PayloadTypeRegistry<B extends class_2540> {
    <T extends class_8710> class_8710.class_9155<? super B, T> register(class_8710.class_9154<T> id, class_9139<? super B, T> codec);

    /** The codec registered under id, or null (stand-in lookup for the connection code). */
    class_9139<? super B, ? extends class_8710> codec(class_8710.class_9154<?> id);

    static PayloadTypeRegistry<class_2540> configurationS2C() { return Impl.CONFIGURATION_S2C; }

    static PayloadTypeRegistry<class_2540> configurationC2S() { return Impl.CONFIGURATION_C2S; }

    static PayloadTypeRegistry<class_9129> playS2C() { return Impl.PLAY_S2C; }

    static PayloadTypeRegistry<class_9129> playC2S() { return Impl.PLAY_C2S; }

    final class Impl<B extends class_2540> implements PayloadTypeRegistry<B> {
        static final Impl<class_2540> CONFIGURATION_S2C = new Impl<>("configuration S2C");
        static final Impl<class_2540> CONFIGURATION_C2S = new Impl<>("configuration C2S");
        static final Impl<class_9129> PLAY_S2C = new Impl<>("play S2C");
        static final Impl<class_9129> PLAY_C2S = new Impl<>("play C2S");

        private final String name;
        private final Map<class_8710.class_9154<?>, class_9139<? super B, ? extends class_8710>> codecs = new ConcurrentHashMap<>();

        private Impl(String name) { this.name = name; }

        public <T extends class_8710> class_8710.class_9155<? super B, T> register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
            if (codecs.putIfAbsent(id, codec) != null) {
                throw new IllegalArgumentException("Packet type " + id + " is already registered in " + name);
            }
            return new class_8710.class_9155<>(id, codec);
        }

        public class_9139<? super B, ? extends class_8710> codec(class_8710.class_9154<?> id) { return codecs.get(id); }

        /**
         * Not part of Fabric's public payload registry interface: the networking classes here call
         * it, so registering a receiver for an id, or sending a payload whose id has no codec in
         * the matching registry, throws IllegalArgumentException.
         */
        public static void require(PayloadTypeRegistry<?> registry, class_8710.class_9154<?> id) {
            if (registry.codec(id) == null) {
                throw new IllegalArgumentException("No payload type " + id + " registered in " + ((Impl<?>) registry).name);
            }
        }
    }
}
