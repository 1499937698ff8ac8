package dev.selmetra.vlib.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * What one mod's network is made of: its mod id, its protocol and its channels in the order they
 * were added, boiled down to a SHA-256 digest. Two sides whose digests match encode and decode
 * every channel the same way.
 */
public final class NetworkFingerprint {

    /** Which way a channel's payloads travel. */
    public enum Flow { TO_CLIENT, TO_SERVER }

    /** One channel as the fingerprint sees it; {@code id} is the full {@code namespace:path}. */
    public record Channel(String id, Flow flow, int limit) {
        public Channel {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(flow, "flow");
        }
    }

    private final String modId;
    private final String protocol;
    private final List<Channel> channels;
    private final byte[] digest;

    public NetworkFingerprint(String modId, String protocol, List<Channel> channels) {
        this.modId = Objects.requireNonNull(modId, "modId");
        this.protocol = Objects.requireNonNull(protocol, "protocol");
        this.channels = List.copyOf(channels);
        this.digest = sha256(text());
    }

    /**
     * The text the digest is taken of: one line for the mod id, one for the protocol, then one per
     * channel. The order of the channels counts.
     */
    private String text() {
        StringBuilder text = new StringBuilder(modId).append('\n').append(protocol);
        for (Channel channel : channels) {
            text.append('\n').append(channel.id()).append(' ').append(channel.flow()).append(' ').append(channel.limit());
        }
        return text.toString();
    }

    /** A copy of the 32-byte digest. */
    public byte[] digest() {
        return digest.clone();
    }

    /** True when {@code other} is this digest. A null or short array never matches. */
    public boolean matches(byte[] other) {
        return other != null && MessageDigest.isEqual(digest, other);
    }

    @Override
    public String toString() {
        return modId + "/" + protocol + " " + HexFormat.of().formatHex(digest, 0, 6);
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java runtime has to ship SHA-256.
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * The hello both sides exchange at login: the server sends its challenge, version and
     * fingerprint, and the client answers with the same challenge and its own version and
     * fingerprint. On the wire: the challenge as two longs, the version as modified UTF-8, then
     * the fingerprint's length as one byte and its bytes.
     */
    public record Hello(UUID challenge, String version, byte[] fingerprint) {

        /** Versions longer than this are cut, so a hello always fits its payload. */
        public static final int MAX_VERSION = 128;

        public Hello {
            Objects.requireNonNull(challenge, "challenge");
            Objects.requireNonNull(version, "version");
            Objects.requireNonNull(fingerprint, "fingerprint");
            if (version.length() > MAX_VERSION) version = version.substring(0, MAX_VERSION);
            if (fingerprint.length > 255) throw new IllegalArgumentException("A fingerprint has at most 255 bytes");
        }

        public byte[] encode() {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                out.writeLong(challenge.getMostSignificantBits());
                out.writeLong(challenge.getLeastSignificantBits());
                out.writeUTF(version);
                out.writeByte(fingerprint.length);
                out.write(fingerprint);
            } catch (IOException impossible) {
                // Writing to memory does not fail.
                throw new UncheckedIOException(impossible);
            }
            return bytes.toByteArray();
        }

        /** Reads a hello back; anything malformed, trailing bytes included, throws. */
        public static Hello decode(byte[] encoded) {
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(encoded))) {
                UUID challenge = new UUID(in.readLong(), in.readLong());
                String version = in.readUTF();
                int length = in.readUnsignedByte();
                byte[] fingerprint = in.readNBytes(length);
                if (fingerprint.length != length || in.available() != 0 || version.length() > MAX_VERSION) {
                    throw new IllegalArgumentException("Malformed hello");
                }
                return new Hello(challenge, version, fingerprint);
            } catch (IOException malformed) {
                // A short array ends in EOFException; a bad string in UTFDataFormatException.
                throw new IllegalArgumentException("Malformed hello", malformed);
            }
        }
    }
}
