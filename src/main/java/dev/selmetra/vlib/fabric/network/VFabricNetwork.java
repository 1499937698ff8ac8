package dev.selmetra.vlib.fabric.network;

import dev.selmetra.vlib.core.NetworkFingerprint;
import dev.selmetra.vlib.fabric.network.client.VFabricNetworkClient;
import dev.selmetra.vlib.network.VChannel;
import dev.selmetra.vlib.network.VNetwork;
import dev.selmetra.vlib.network.VPayload;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2596;
import net.minecraft.class_2658;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5455;
import net.minecraft.class_8605;
import net.minecraft.class_8610;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Fabric side of {@link dev.selmetra.vlib.network.VNetwork}. A user never
 * instantiates it: it is installed through {@link #install()}.
 */
public final class VFabricNetwork implements VNetwork.Services {

    /**
     * Only install() creates an instance.
     */
    private VFabricNetwork() {
    }

    public static void install() {
        VNetwork.install(new VFabricNetwork());
    }

    /** Phase of BEFORE_CONFIGURE in which the hello runs, ahead of the default phase. */
    private static final class_2960 HELLO_PHASE = class_2960.method_60655("vigenere_lib", "hello");
    /**
     * Guarded by the class lock. Every Transport shares HELLO_PHASE, so the ordering is added
     * once.
     */
    private static boolean phaseOrdered;

    private static synchronized void orderHelloPhase() {
        if (phaseOrdered) {
            return;
        }
        ServerConfigurationConnectionEvents.BEFORE_CONFIGURE
                .addPhaseOrdering(HELLO_PHASE, Event.DEFAULT_PHASE);
        // Set only after addPhaseOrdering returns. If that call throws, the flag stays unset.
        phaseOrdered = true;
    }

    @Override
    public VNetwork.Transport open(VNetwork network) {
        return new Transport(network);
    }

    @Override
    public String displayName(String modId) {
        return FabricLoader.getInstance().getModContainer(modId)
                .map(mod -> mod.getMetadata().getName()).orElse(modId);
    }

    @Override
    public String version(String modId) {
        return FabricLoader.getInstance().getModContainer(modId)
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString()).orElse("?");
    }

    /** One network's wiring on Fabric. */
    public static final class Transport implements VNetwork.Transport {

        private final VNetwork network;
        private final class_8710.class_9154<VPayload> hello;
        private final class_8605.class_8606 taskType;
        /**
         * One payload type per channel id, filled by added(). type(), sendTo and sendToServer look
         * it up, and type() returns null for an id that was never added.
         */
        private final Map<class_2960, class_8710.class_9154<VPayload>> types = new ConcurrentHashMap<>();
        /** Challenges awaiting their client, keyed by the connection carrying them. */
        private final Map<class_8610, UUID> pending =
                Collections.synchronizedMap(new WeakHashMap<>());
        private final VFabricNetworkClient client;

        Transport(VNetwork network) {
            this.network = network;
            // The hello travels under the mod's own namespace.
            class_2960 helloId = class_2960.method_60655(network.modId(), "vigenere_hello");
            this.hello = VPayload.type(helloId);
            // The task key is the hello id as a string, so every network gets its own task.
            this.taskType = new class_8605.class_8606(helloId.toString());
            class_9139<class_2540, VPayload> codec = VPayload.codec(hello, 1024);
            // Registered in both directions: the challenge goes out and the answer comes back
            // under the same type.
            PayloadTypeRegistry.configurationS2C().register(hello, codec);
            PayloadTypeRegistry.configurationC2S().register(hello, codec);

            orderHelloPhase();
            // Runs in HELLO_PHASE, ahead of default-phase listeners.
            ServerConfigurationConnectionEvents.BEFORE_CONFIGURE
                    .register(HELLO_PHASE, (handler, server) -> {
                        // The channel list is sealed before a hello goes out.
                        network.close();
                        if (!ServerConfigurationNetworking.canSend(handler, hello)) {
                            // No hello receiver on the client.
                            handler.method_52396(network.clientMissing());
                            return;
                        }
                        // The task keeps configuration waiting until answered() completes it or
                        // disconnects the client.
                        handler.addTask(new HelloTask(handler));
                    });
            // The answer is settled on the server thread.
            ServerConfigurationNetworking.registerGlobalReceiver(hello, (payload, context) -> {
                // The handler and bytes are taken here, before the hop to the server thread.
                class_8610 handler = context.networkHandler();
                byte[] answer = payload.bytes();
                context.server().execute(() -> answered(handler, answer));
            });
            // Drops a challenge that will never be answered.
            ServerConfigurationConnectionEvents.DISCONNECT.register((handler, server) -> pending.remove(handler));
            // A starting server seals the channel list too.
            ServerLifecycleEvents.SERVER_STARTING.register(server -> network.close());

            // Client endpoint only on the client env: on a dedicated server
            // the client-only classes never load.
            this.client = FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT
                    ? new VFabricNetworkClient(network, this)
                    : null;
        }

        /** The hello's payload type, for the client endpoint. */
        public class_8710.class_9154<VPayload> hello() {
            return hello;
        }

        /** The payload type of channel {@code id}, or null when no such channel was added. */
        public class_8710.class_9154<VPayload> type(class_2960 id) {
            return types.get(id);
        }

        private void answered(class_8610 handler, byte[] answer) {
            // remove makes each challenge answerable once. A second answer finds null.
            UUID challenge = pending.remove(handler);
            // With no pending challenge (never sent, already answered or dropped), the client is
            // refused with "?" as the version.
            class_2561 refusal = challenge == null ? network.versionMismatch("?")
                    : network.checkAnswer(challenge, answer).orElse(null);
            if (refusal != null) {
                handler.method_52396(refusal);
            } else {
                handler.completeTask(taskType);
            }
        }

        @Override
        public void added(VChannel<?> channel) {
            class_2960 id = channel.id();
            class_8710.class_9154<VPayload> type = VPayload.type(id);
            types.put(id, type);
            class_9139<class_2540, VPayload> codec = VPayload.codec(type, channel.limit());
            // TO_CLIENT is registered for play S2C, with a client receiver only where a client
            // endpoint exists. Every other flow goes C2S with a server receiver.
            if (channel.flow() == NetworkFingerprint.Flow.TO_CLIENT) {
                PayloadTypeRegistry.playS2C().register(type, codec);
                if (client != null) {
                    client.added(channel, type);
                }
            } else {
                PayloadTypeRegistry.playC2S().register(type, codec);
                ServerPlayNetworking.registerGlobalReceiver(type,
                        (payload, context) -> {
                            network.received(id, payload.bytes(), context.player());
                        });
            }
        }

        @Override
        public void sendTo(class_3222 player, VChannel<?> channel, byte[] bytes) {
            ServerPlayNetworking.send(player, new VPayload(types.get(channel.id()), bytes));
        }

        @Override
        public void sendToServer(VChannel<?> channel, byte[] bytes) {
            // Does nothing on a dedicated server.
            if (client != null) {
                client.send(new VPayload(types.get(channel.id()), bytes));
            }
        }

        @Override
        public class_5455 clientRegistries() {
            return client == null ? null : client.registries();
        }

        @Override
        public boolean serverHasMod() {
            return client != null && client.serverHasMod();
        }

        @Override
        public void disconnectFromServer(class_2561 reason) {
            if (client != null) {
                client.disconnect(reason);
            }
        }

        /**
         * Sends the challenge and holds the configuration until the client
         * answers it: a client without the library can't.
         */
        private final class HelloTask implements class_8605 {

            private final class_8610 handler;

            HelloTask(class_8610 handler) {
                this.handler = handler;
            }

            public class_8605.class_8606 method_52375() {
                return taskType;
            }

            public void method_52376(Consumer<class_2596<?>> sender) {
                UUID challenge = UUID.randomUUID();
                // Stored before the open check, so that the removal below clears it.
                pending.put(handler, challenge);
                // The connection may already be gone: drop the challenge
                // instead of sending.
                if (!handler.method_48106()) {
                    pending.remove(handler);
                    return;
                }
                // The hello carries the encoded server hello built for this challenge.
                sender.accept(new class_2658(
                        new VPayload(hello, network.serverHello(challenge).encode())));
            }
        }
    }
}
