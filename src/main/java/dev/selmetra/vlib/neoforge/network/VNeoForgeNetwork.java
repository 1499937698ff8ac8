/*
 * Supplies NeoForge transport and mod-metadata services to VLib's network layer. install wraps the
 * mod container's event bus in one instance and passes it to VNetwork.install. Each open call
 * creates a Transport that adds a listener to that bus. When RegisterPayloadHandlersEvent fires,
 * the listener registers one payload type per channel and marks the transport ready. Sends look up
 * the channel's payload type and go through PacketDistributor to a player or through
 * VNeoForgeNetworkClient to the server.
 */
package dev.selmetra.vlib.neoforge.network;

import dev.selmetra.vlib.core.NetworkFingerprint;
import dev.selmetra.vlib.neoforge.network.client.VNeoForgeNetworkClient;
import dev.selmetra.vlib.network.VChannel;
import dev.selmetra.vlib.network.VNetwork;
import dev.selmetra.vlib.network.VPayload;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * VLib's NeoForge network services.
 *
 * <p>Each opened network subscribes to {@link RegisterPayloadHandlersEvent} on the mod bus of the
 * container passed to {@link #install}, registers one payload type per channel there, and sends
 * through {@link PacketDistributor} or the client helper.
 */
public final class VNeoForgeNetwork implements VNetwork.Services {

    /**
     * Bus that every Transport constructor adds its register listener to, so payload registration
     * follows the mod bus's event timing.
     */
    private final IEventBus modBus;

    private VNeoForgeNetwork(IEventBus modBus) {
        this.modBus = modBus;
    }

    /** Hook this into VLib at mod construction: {@code VNeoForgeNetwork.install(container)}. */
    public static void install(ModContainer container) {
        // Both the container and its event bus must be non-null; either failure throws before
        // VNetwork is given any services.
        Objects.requireNonNull(container, "container");
        VNetwork.install(
            new VNeoForgeNetwork(Objects.requireNonNull(container.getEventBus(), "the mod container has no event bus")));
    }

    @Override
    public VNetwork.Transport open(VNetwork network) {
        return new Transport(network);
    }

    @Override
    public String displayName(String modId) {
        // Falls back to the raw mod id when no loaded container has that id.
        return ModList.get().getModContainerById(modId)
            .map(mod -> mod.getModInfo().getDisplayName())
            .orElse(modId);
    }

    @Override
    public String version(String modId) {
        // Returns "?" for an unknown mod id rather than throwing.
        return ModList.get().getModContainerById(modId)
            .map(mod -> mod.getModInfo().getVersion().toString())
            .orElse("?");
    }

    private final class Transport implements VNetwork.Transport {

        private final VNetwork network;
        /**
         * Filled by added, keyed by channel id, and read by register and registeredType; a
         * LinkedHashMap keeps insertion order.
         */
        private final Map<ResourceLocation, CustomPacketPayload.Type<VPayload>> types = new LinkedHashMap<>();

        /** Set once the mod bus event has run; sending before that throws. */
        private volatile boolean registered;

        Transport(VNetwork network) {
            this.network = network;
            // Only a listener is added here; registration itself waits until the mod bus posts
            // RegisterPayloadHandlersEvent.
            VNeoForgeNetwork.this.modBus.addListener(this::register);
        }

        private CustomPacketPayload.Type<VPayload> registeredType(VChannel<?> channel) {
            // Until register has finished, no payload type is known to NeoForge, so any send
            // throws instead of building an unregistered payload.
            if (!registered) {
                throw new IllegalStateException(network.modId()
                    + "'s network was never registered with NeoForge: create it from the mod's constructor");
            }
            return types.get(channel.id());
        }

        private void register(RegisterPayloadHandlersEvent event) {
            network.close();

            PayloadRegistrar registrar = event.registrar(network.protocol());
            for (VChannel<?> channel : network.channels()) {
                ResourceLocation id = channel.id();
                // Looks up the type that added stored for this id, so each channel must pass
                // through added before the event runs.
                CustomPacketPayload.Type<VPayload> type = types.get(id);
                StreamCodec<FriendlyByteBuf, VPayload> codec = VPayload.codec(type, channel.limit());
                if (channel.flow() == NetworkFingerprint.Flow.TO_CLIENT) {
                    // Client-bound payloads are handled with a null sender, since no server player
                    // is involved.
                    registrar.playToClient(type, codec, (payload, context) -> network.received(id, payload.bytes(), null));
                } else {
                    // Server-bound payloads carry the sending player from the context, cast to
                    // ServerPlayer.
                    registrar.playToServer(type, codec,
                        (payload, context) -> network.received(id, payload.bytes(), (ServerPlayer) context.player()));
                }
            }
            // Set only after every channel's handler is registered, which opens registeredType to
            // callers.
            this.registered = true;
        }

        @Override
        public synchronized void added(VChannel<?> channel) {
            this.types.put(channel.id(), VPayload.type(channel.id()));
        }

        @Override
        public void sendTo(ServerPlayer player, VChannel<?> channel, byte[] bytes) {
            PacketDistributor.sendToPlayer(player, new VPayload(registeredType(channel), bytes));
        }

        @Override
        public void sendToServer(VChannel<?> channel, byte[] bytes) {
            VNeoForgeNetworkClient.send(new VPayload(registeredType(channel), bytes));
        }

        @Override
        public RegistryAccess clientRegistries() {
            // On a dedicated server this returns null without calling into the client helper.
            return FMLEnvironment.dist.isClient() ? VNeoForgeNetworkClient.registries() : null;
        }

        @Override
        public boolean serverHasMod() {
            // Always true: this transport never reports the server as lacking the mod.
            return true;
        }

        @Override
        public void disconnectFromServer(Component reason) {
            VNeoForgeNetworkClient.disconnect(reason);
        }
    }
}
