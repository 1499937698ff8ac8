package dev.selmetra.vlib.fabric.network.client;

import dev.selmetra.vlib.core.NetworkFingerprint;
import dev.selmetra.vlib.fabric.network.VFabricNetwork;
import dev.selmetra.vlib.network.VChannel;
import dev.selmetra.vlib.network.VNetwork;
import dev.selmetra.vlib.network.VPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5455;
import net.minecraft.class_634;
import net.minecraft.class_8710;

/**
 * The client half of {@link VFabricNetwork}: answers the server's hello and receives the
 * network's client-bound channels. Only loaded in a client environment.
 */
public final class VFabricNetworkClient {

    private final VNetwork network;
    /** A hello arrived during the configuration of the connection being made. */
    private volatile boolean helloSeen;
    /** The joined server said hello; cleared on disconnect. */
    private volatile boolean serverHasMod;

    public VFabricNetworkClient(VNetwork network, VFabricNetwork.Transport transport) {
        this.network = network;
        // Registering the receiver is what lets the server see that this client has the mod.
        ClientConfigurationNetworking.registerGlobalReceiver(transport.hello(), (payload, context) -> {
            helloSeen = true;
            context.responseSender().sendPacket(new VPayload(transport.hello(), network.answer(payload.bytes())));
        });
        // The hello comes during configuration, before the play connection exists, so it is
        // taken over at join.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            serverHasMod = helloSeen;
            helloSeen = false;
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            serverHasMod = false;
            helloSeen = false;
        });
    }

    /** Receives a client-bound channel; server-bound ones have nothing to receive here. */
    public void added(VChannel<?> channel, class_8710.class_9154<VPayload> type) {
        if (channel.flow() != NetworkFingerprint.Flow.TO_CLIENT) {
            return;
        }
        class_2960 id = channel.id();
        // Fabric runs play receivers on the client thread, so the channel's receiver does too.
        ClientPlayNetworking.registerGlobalReceiver(type, (payload, context) -> network.received(id, payload.bytes(), null));
    }

    /** Sends when the server takes this payload type; otherwise nothing is sent. */
    public void send(VPayload payload) {
        if (ClientPlayNetworking.canSend(payload.type())) {
            ClientPlayNetworking.send(payload);
        }
    }

    /** The play connection's registries, or null when not connected. */
    public class_5455 registries() {
        class_634 handler = class_310.method_1551().method_1562();
        return handler == null ? null : handler.method_29091();
    }

    public boolean serverHasMod() {
        return serverHasMod;
    }

    /** Closes the play connection with the reason shown on the disconnect screen. */
    public void disconnect(class_2561 reason) {
        class_634 handler = class_310.method_1551().method_1562();
        if (handler != null) {
            handler.method_48296().method_10747(reason);
        }
    }
}
