package dev.selmetra.vlib.network;

import dev.selmetra.vlib.core.NetworkFingerprint;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5455;
import net.minecraft.class_9129;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One mod's network: its protocol, its channels, and the hello that keeps out a client without
 * the mod or with another version of it. The loader's {@link Transport} carries the bytes.
 *
 * <p>The hello runs while a client is configured: the server sends {@link #serverHello} with a
 * fresh challenge, the client replies with {@link #answer}, and {@link #checkAnswer} accepts the
 * client only when it echoes the challenge with the same fingerprint (mod id, protocol and
 * channels).
 */
public final class VNetwork {

    private static final Logger LOG = LoggerFactory.getLogger(VNetwork.class);

    /** Vanilla's cap for a custom payload sent to a client. */
    public static final int TO_CLIENT_LIMIT = 1 << 20;

    /**
     * Volatile, so the unsynchronized reads in services() see an install made on another thread.
     */
    private static volatile Services services;
    /** Mod ids that have a network: each opens its own hello, which a loader registers once. */
    private static final Map<String, VNetwork> NETWORKS = new ConcurrentHashMap<>();

    /**
     * The loader side of every network.
     */
    public interface Services {
        /** Wires one network into the loader; called once, from {@link #create}. */
        Transport open(VNetwork network);

        /** The mod's display name, or the id when the mod is unknown. */
        String displayName(String modId);

        /** The mod's version, or {@code "?"} when the mod is unknown. */
        String version(String modId);
    }

    /**
     * One network's wiring in the loader.
     */
    public interface Transport {
        /** Registers a channel that was just added. */
        void added(VChannel<?> channel);

        void sendTo(class_3222 player, VChannel<?> channel, byte[] bytes);

        void sendToServer(VChannel<?> channel, byte[] bytes);

        /** The client connection's registries; null on a dedicated server or with no connection. */
        class_5455 clientRegistries();

        /** True while the client is connected to a server that said hello. */
        boolean serverHasMod();

        /** Leaves the server, showing the reason; does nothing on a dedicated server. */
        void disconnectFromServer(class_2561 reason);
    }

    private final String modId;
    private final String protocol;
    /** Guarded by this. Once fingerprint is set, the list no longer changes. */
    private final List<VChannel<?>> channels = new ArrayList<>();
    private final Map<class_2960, VChannel<?>> byId = new ConcurrentHashMap<>();
    private final Transport transport;
    private volatile NetworkFingerprint fingerprint;

    private VNetwork(Services loader, String modId, String protocol) {
        this.modId = modId;
        this.protocol = protocol;
        // Last, because the transport reads modId back from this network.
        this.transport = Objects.requireNonNull(loader.open(this), "the loader opened no transport");
    }

    /** Installs the loader's network services: called once, from the mod's main entrypoint. */
    public static synchronized void install(Services loader) {
        Objects.requireNonNull(loader, "loader");
        if (services != null) {
            throw new IllegalStateException("VNetwork.install was called twice: install it once, from the mod's main entrypoint");
        }
        services = loader;
    }

    /**
     * Creates a mod's network. Call it once per mod, from the mod's main entrypoint, then add every
     * channel before a server starts.
     *
     * @param protocol changes whenever any channel's layout changes; both sides must agree
     */
    public static VNetwork create(String modId, String protocol) {
        Services loader = services("create");
        Objects.requireNonNull(modId, "modId");
        Objects.requireNonNull(protocol, "protocol");
        synchronized (NETWORKS) {
            if (NETWORKS.containsKey(modId)) {
                throw new IllegalStateException("VNetwork.create(" + modId + ") was called twice: a mod has one network");
            }
            VNetwork network = new VNetwork(loader, modId, protocol);
            NETWORKS.put(modId, network);
            return network;
        }
    }

    /** Adds a channel whose values the server sends to players. */
    public <T> VChannel<T> playToClient(String name, BiConsumer<class_9129, T> encoder, Function<class_9129, T> decoder) {
        return add(name, NetworkFingerprint.Flow.TO_CLIENT, TO_CLIENT_LIMIT, encoder, decoder);
    }

    private synchronized <T> VChannel<T> add(String name, NetworkFingerprint.Flow flow, int limit,
            BiConsumer<class_9129, T> encoder, Function<class_9129, T> decoder) {
        Objects.requireNonNull(name, "name");
        if (fingerprint != null) {
            throw new IllegalStateException(modId + "'s network is closed, so " + name
                    + " cannot be added: add channels from the mod's main entrypoint");
        }
        class_2960 id = class_2960.method_60655(modId, name);
        if (byId.containsKey(id)) {
            throw new IllegalArgumentException(modId + "'s network already has a channel " + id);
        }
        VChannel<T> channel = new VChannel<>(this, id, flow, limit, encoder, decoder);
        // The transport goes first: if it refuses the channel, the network does not keep it.
        transport.added(channel);
        channels.add(channel);
        byId.put(id, channel);
        return channel;
    }

    public String modId() {
        return modId;
    }

    /**
     * Seals the channel list, so the fingerprint the hello carries and the channels a loader
     * registers are final. Loaders call it at every login and server start; later calls do
     * nothing.
     */
    public synchronized void close() {
        if (fingerprint != null) {
            return;
        }
        List<NetworkFingerprint.Channel> described = new ArrayList<>();
        for (VChannel<?> channel : channels) {
            described.add(new NetworkFingerprint.Channel(channel.id().toString(), channel.flow(), channel.limit()));
        }
        fingerprint = new NetworkFingerprint(modId, protocol, described);
    }

    /** This network's fingerprint; reading it closes the network. */
    public NetworkFingerprint fingerprint() {
        close();
        return fingerprint;
    }

    Transport transport() {
        return transport;
    }

    /** The refusal for a client that cannot take the hello. Plain text: that client has no lang entry for it. */
    public class_2561 clientMissing() {
        return class_2561.method_43470("This server needs " + displayName() + " " + version()
                + ". Install it to join.");
    }

    /** The refusal for a client that has the mod at another version; {@code "?"} when unknown. */
    public class_2561 versionMismatch(String clientVersion) {
        // The same version can still differ, in its protocol or channels, so the text names no cause.
        String theirs = clientVersion == null || clientVersion.equals("?") ? "(unknown version)" : clientVersion;
        return class_2561.method_43470("This server runs " + displayName() + " " + version() + " (protocol "
                + protocol + "); your client's " + displayName() + " " + theirs
                + " does not match it. Install the server's version to join.");
    }

    /** The server's hello for one login: the challenge, its version and its fingerprint. */
    public NetworkFingerprint.Hello serverHello(UUID challenge) {
        return new NetworkFingerprint.Hello(Objects.requireNonNull(challenge, "challenge"), version(),
                fingerprint().digest());
    }

    /**
     * The client's answer to a server hello: the same challenge with this side's version and
     * fingerprint. An unreadable hello is still answered, without its challenge, so the server
     * refuses the client with a message instead of waiting.
     */
    public byte[] answer(byte[] serverHello) {
        NetworkFingerprint own = fingerprint();
        UUID challenge;
        try {
            NetworkFingerprint.Hello hello = NetworkFingerprint.Hello.decode(serverHello);
            challenge = hello.challenge();
            if (!own.matches(hello.fingerprint())) {
                LOG.warn("The server's {} network ({} {}) differs from this client's ({} {}): the server will refuse the login",
                        modId, displayName(), hello.version(), own, version());
            }
        } catch (IllegalArgumentException malformed) {
            LOG.warn("Could not read the server's {} hello", modId, malformed);
            challenge = new UUID(0L, 0L);
        }
        return new NetworkFingerprint.Hello(challenge, version(), own.digest()).encode();
    }

    /**
     * Checks a client's answer to {@code challenge}: empty when the client may join, otherwise the
     * refusal to disconnect it with.
     */
    public Optional<class_2561> checkAnswer(UUID challenge, byte[] answer) {
        NetworkFingerprint.Hello hello;
        try {
            hello = NetworkFingerprint.Hello.decode(Objects.requireNonNull(answer, "answer"));
        } catch (IllegalArgumentException malformed) {
            return Optional.of(versionMismatch("?"));
        }
        // A stale challenge means the answer belongs to another hello.
        if (!hello.challenge().equals(challenge) || !fingerprint().matches(hello.fingerprint())) {
            return Optional.of(versionMismatch(hello.version()));
        }
        return Optional.empty();
    }

    /**
     * Delivers one payload that arrived on {@code channelId}. {@code player} is the sender on the
     * server and null on the client. Bytes that do not decode are refused here: the client leaves
     * the server, the server drops them.
     */
    public void received(class_2960 channelId, byte[] bytes, class_3222 player) {
        VChannel<?> channel = byId.get(channelId);
        if (channel == null) {
            throw new IllegalArgumentException(modId + "'s network has no channel " + channelId);
        }
        class_5455 registries = player != null ? player.method_37908().method_30349() : transport.clientRegistries();
        try {
            channel.deliver(bytes, registries);
        } catch (RuntimeException malformed) {
            if (player == null) {
                LOG.error("Could not read {} from the server", channelId, malformed);
                transport.disconnectFromServer(class_2561.method_43470("Could not read " + channelId
                        + " from the server: " + malformed.getMessage()));
            } else {
                LOG.warn("Dropped {} from {}: it did not decode", channelId, player.method_7334().getName(), malformed);
            }
        }
    }

    private String displayName() {
        return services("displayName").displayName(modId);
    }

    private String version() {
        return services("version").version(modId);
    }

    /** A buffer over {@code bytes} to read, or an empty one to write when bytes is null. */
    static class_9129 buffer(byte[] bytes, class_5455 registries) {
        return new class_9129(bytes == null ? Unpooled.buffer() : Unpooled.wrappedBuffer(bytes), registries);
    }

    /** The bytes still unread in {@code buf}, which is everything written to a fresh one. */
    static byte[] bytes(class_9129 buf) {
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return bytes;
    }

    private static Services services(String call) {
        Services installed = services;
        if (installed == null) {
            throw new IllegalStateException("VNetwork." + call + " was called before VNetwork.install: "
                    + "install the loader's network part from the mod's main entrypoint first");
        }
        return installed;
    }
}
