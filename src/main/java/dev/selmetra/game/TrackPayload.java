/*
 * Sends one dimension's tracks and fade window from server to client, and also sends the server
 * settings in a separate packet. CODEC and the settings methods write fields in a fixed order and
 * read them back in that same order, so any change must be made to both sides. createChannel
 * registers both channels under "selmetra" with PROTOCOL. listen, sendTo and sendSettingsTo use
 * those channels, so createChannel has to run first. receiver and settingsReceiver are replaceable
 * handlers that listen forwards each decoded packet to.
 */
package dev.selmetra.game;

import dev.selmetra.common.SelmetraSettings;
import dev.selmetra.common.SurfacePolicy;
import dev.selmetra.common.Track;
import dev.selmetra.common.TrackRules;
import dev.selmetra.common.settings.ServerSettings;
import dev.selmetra.common.settings.WireType;
import dev.selmetra.vlib.network.VChannel;
import dev.selmetra.vlib.network.VNetwork;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.class_3222;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/// Current server tracks for the client of one dimension.
public record TrackPayload(
        String dimension,
        TrackRules.Mode mode,
        boolean wearing,
        double range,
        long tick,
        int unaidedClear,
        int unaidedVisible,
        List<Track> tracks
) {
    /**
     * The same cap is enforced when encoding and when decoding.
     */
    public static final int MAX_TRACKS = 600;
    public static final int UNAIDED_TRACKS = 300;
    public static final String PROTOCOL = "7";
    public static Consumer<TrackPayload> receiver = payload -> {};
    public static Consumer<ServerSettings> settingsReceiver = settings -> {};
    private static VChannel<TrackPayload> channel;
    private static VChannel<ServerSettings> settingsChannel;

    /**
     * Cached once, so gait does not copy the values array for every decoded track.
     */
    private static final Track.Gait[] GAITS = Track.Gait.values();

    /// Bits 0-1 are the gait, bit 2 the light. Reserved bits must be 0.
    static int flags(Track t) {
        // The gait ordinal fills the low two bits and the light sets 4. For example, gait ordinal
        // 2 with the light on gives 2 | 4 = 6.
        return t.gait().ordinal() | (t.light() ? 4 : 0);
    }

    static Track.Gait gait(int flags) {
        // Rejects any bit above bit 2, and any two-bit index with no matching gait. With three
        // gaits, flags 3 is rejected, and so is 8.
        if ((flags & ~0b111) != 0 || (flags & 0b11) >= GAITS.length)
            throw new IllegalArgumentException("Invalid track flags");
        return GAITS[flags & 0b11];
    }

    public static final class_9139<class_9129, TrackPayload> CODEC = new class_9139<>() {
        @Override public TrackPayload decode(class_9129 buf) {
            var dim = buf.method_10800(256);
            var mode = buf.method_10818(TrackRules.Mode.class);
            var wearing = buf.readBoolean();
            var range = buf.readDouble();
            var tick = buf.method_10792();
            var clear = buf.method_10816();
            var visible = buf.method_10816();
            // The clear distance must be non-negative and no larger than the visible distance. For
            // example, clear 300 with visible 200 is rejected.
            if (clear < 0 || visible < clear)
                throw new IllegalArgumentException("Invalid fade window");
            var count = buf.method_10816();
            // The count is checked before the list is allocated, so a bad count cannot size it
            // beyond 600.
            if (count < 0 || count > MAX_TRACKS) throw new IllegalArgumentException("Invalid track count");
            var tracks = new ArrayList<Track>(count);
            for (int i = 0; i < count; i++) {
                var id = buf.method_10792();
                var source = buf.method_10790();
                var type = buf.method_10800(256);
                var x = buf.readDouble();
                var y = buf.readDouble();
                var z = buf.readDouble();
                var yaw = buf.readFloat();
                var size = buf.readFloat();
                var length = buf.readFloat();
                var kind = buf.method_10818(Track.Kind.class);
                var shape = buf.method_10818(Track.Shape.class);
                var left = buf.readBoolean();
                var born = buf.method_10792();
                var wear = buf.readDouble();
                var step = buf.method_10792();
                var segment = buf.method_10792();
                var next = buf.method_10792();
                var travelYaw = buf.readFloat();
                var age = buf.readDouble();
                var flags = buf.readUnsignedByte();
                // Each track takes the packet's dimension rather than one of its own, and gets its
                // light from bit 2 of the flags.
                tracks.add(new Track(id, source, dim, type, x, y, z, yaw, size, length, kind, shape, left, born,
                        wear, step, segment, next, travelYaw, age, gait(flags), (flags & 0b100) != 0));
            }
            return new TrackPayload(dim, mode, wearing, range, tick, clear, visible, List.copyOf(tracks));
        }

        @Override public void encode(class_9129 buf, TrackPayload payload) {
            // The encoder refuses a list the decoder would reject, so the failure happens on the
            // sending side.
            if (payload.tracks.size() > MAX_TRACKS) throw new IllegalArgumentException("Too many tracks");
            buf.method_10788(payload.dimension, 256);
            buf.method_10817(payload.mode);
            buf.method_52964(payload.wearing);
            buf.method_52940(payload.range);
            buf.method_10791(payload.tick);
            buf.method_10804(payload.unaidedClear);
            buf.method_10804(payload.unaidedVisible);
            buf.method_10804(payload.tracks.size());
            for (var t : payload.tracks) {
                buf.method_10791(t.id());
                buf.method_10797(t.source());
                buf.method_10788(t.entityType(), 256);
                buf.method_52940(t.x());
                buf.method_52940(t.y());
                buf.method_52940(t.z());
                buf.method_52941(t.yaw());
                buf.method_52941(t.size());
                buf.method_52941(t.length());
                buf.method_10817(t.kind());
                buf.method_10817(t.shape());
                buf.method_52964(t.left());
                buf.method_10791(t.born());
                buf.method_52940(t.wear());
                buf.method_10791(t.step());
                buf.method_10791(t.segment());
                buf.method_10791(t.nextStep());
                buf.method_52941(t.travelYaw());
                buf.method_52940(t.ageProgress());
                buf.method_52997(flags(t));
            }
        }
    };

    /// Largest list a settings packet may carry.
    private static final int MAX_SETTINGS_LIST = 1024;

    public static void encodeSettings(class_9129 buf, ServerSettings settings) {
        // The schema's entry order is the wire order, and decodeSettings checks the count, each
        // key and each tag against the same schema.
        var entries = SelmetraSettings.SERVER.entries();
        buf.method_10804(entries.size());
        for (var entry : entries) {
            var wire = WireType.of(entry.type());
            var value = settings.get(entry.key());
            buf.method_10788(entry.key(), WireType.MAX_NAME_LENGTH);
            buf.method_52997(wire.tag());
            switch (wire) {
                // Each cast expects the settings value to match its entry's wire type; a
                // mismatched value throws ClassCastException while encoding.
                case BOOL -> buf.method_52964((Boolean) value);
                case INT -> buf.method_10804((Integer) value);
                case DOUBLE -> buf.method_52940((Double) value);
                case TEXT -> buf.method_10788((String) value, WireType.MAX_TEXT_LENGTH);
                case LIST -> {
                    @SuppressWarnings("unchecked")
                    var list = (List<String>) value;
                    // The same 1024 limit is checked by decodeSettings.
                    if (list.size() > MAX_SETTINGS_LIST)
                        throw new IllegalArgumentException("Too many list items: " + list.size());
                    buf.method_10804(list.size());
                    for (var item : list) buf.method_10788(item, WireType.MAX_TEXT_LENGTH);
                }
            }
        }
    }

    /// Decodes the settings in schema order, plus a policy rebuilt from the
    /// surfaces list.
    public static ServerSettings decodeSettings(class_9129 buf) {
        var entries = SelmetraSettings.SERVER.entries();
        var count = buf.method_10816();
        if (count != entries.size())
            throw new IllegalArgumentException("Expected " + entries.size() + " settings, got " + count);

        // LinkedHashMap keeps the schema's order.
        var values = new LinkedHashMap<String, Object>();
        for (var entry : entries) {
            // A key out of schema order fails the packet. It is never matched by name.
            var key = buf.method_10800(WireType.MAX_NAME_LENGTH);
            if (!key.equals(entry.key()))
                throw new IllegalArgumentException("Expected setting " + entry.key() + ", got " + key);
            var wire = WireType.of(entry.type());
            var tag = buf.readUnsignedByte();
            if (tag != wire.tag())
                throw new IllegalArgumentException("Setting " + key + " has tag " + tag + ", not " + wire.tag());
            Object value = switch (wire) {
                case BOOL -> buf.readBoolean();
                case INT -> buf.method_10816();
                case DOUBLE -> buf.readDouble();
                case TEXT -> buf.method_10800(WireType.MAX_TEXT_LENGTH);
                case LIST -> {
                    var size = buf.method_10816();
                    // The size is checked before allocating, which also catches a negative varint.
                    if (size < 0 || size > MAX_SETTINGS_LIST) throw new IllegalArgumentException("Invalid list size " + size);
                    var list = new ArrayList<String>(size);
                    for (int i = 0; i < size; i++) list.add(buf.method_10800(WireType.MAX_TEXT_LENGTH));
                    yield List.copyOf(list);
                }
            };
            values.put(key, value);
        }
        // The policy is rebuilt from the surfaces and useSoftSurfaceTag entries. Set.copyOf throws
        // if surfaces is absent from the schema.
        @SuppressWarnings("unchecked")
        var surfaces = (List<String>) values.get("surfaces");
        return new ServerSettings(values, new SurfacePolicy(
                (Boolean) values.get("useSoftSurfaceTag"),
                Set.copyOf(surfaces)));
    }

    public static void createChannel() {
        var network = VNetwork.create("selmetra", PROTOCOL);
        channel = network.playToClient("tracks", CODEC::encode, CODEC::decode);
        settingsChannel = network.playToClient("settings", TrackPayload::encodeSettings, TrackPayload::decodeSettings);
    }
    public static void listen() {
        // The lambdas read the static field on each packet, so a receiver assigned after listen
        // still gets the packets that arrive later.
        channel.receive(payload -> receiver.accept(payload));
        settingsChannel.receive(settings -> settingsReceiver.accept(settings));
    }
    /**
     * channel stays null until createChannel has run.
     */
    static void sendTo(class_3222 player, TrackPayload payload) { channel.sendTo(player, payload); }
    static void sendSettingsTo(class_3222 player, ServerSettings settings) { settingsChannel.sendTo(player, settings); }
}
