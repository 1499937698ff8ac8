/*
 * Checks rules that game runs cannot reach by calling the platform, settings, payload and network
 * code directly, without a game. Registration and network services are installed process-wide, so
 * each install tolerates an IllegalStateException from an earlier test in the same JVM. The
 * settings and payload tests feed hand-built values, then compare the problems, messages and
 * decoded objects with exact expected text and equality.
 */
package dev.selmetra.start;

import static org.junit.jupiter.api.Assertions.*;

import dev.selmetra.common.SelmetraSettings;
import dev.selmetra.common.Track;
import dev.selmetra.common.TrackRules;
import dev.selmetra.common.settings.ServerSettings;
import dev.selmetra.game.TrackPayload;
import dev.selmetra.game.TrackerItem;
import dev.selmetra.vlib.common.VPlatform;
import dev.selmetra.vlib.fabric.common.VFabricPlatform;
import dev.selmetra.vlib.network.VNetwork;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.class_2960;
import net.minecraft.class_5455;
import net.minecraft.class_9129;

import org.junit.jupiter.api.Test;

/** The rules and refusals the start's jobs rest on, where the start cannot reach them. */
class RulesTest {
    @Test
    void aSecondRegistrationOfTheTrackerIdIsRefusedBeforeItsFactoryRuns() {
        try { VFabricPlatform.install(); } catch (IllegalStateException alreadyInstalled) { /* by another test in this JVM */ }
        class_2960 id = class_2960.method_60655("selmetra", "tracker");
        // The first registration must succeed so that the second finds the id taken.
        VPlatform.item(id, TrackerItem::new);
        // The factory calls fail, so if it ran the error thrown would not be the expected
        // IllegalStateException; the refusal has to come first.
        var refused = assertThrows(IllegalStateException.class, () -> VPlatform.<TrackerItem>item(id, () -> fail("the factory ran")));
        assertEquals("VPlatform.item(selmetra:tracker): Fabric's minecraft:item registry already holds selmetra:tracker: register each id once", refused.getMessage());
    }

    @Test
    void aServerValueThatFailsTheSchemaIsResetWithTheCodesMessage() {
        List<String> problems = new ArrayList<>();
        // Every other key falls back to its schema default through getOrDefault.
        Map<String, Object> odd = Map.of("lifetimeSeconds", 5, "surfaces", IntStream.range(0, 1025).mapToObj(i -> "minecraft:b" + i).toList());
        ServerSettings settings = ServerSettings.from(key -> odd.getOrDefault(key, SelmetraSettings.defaultValue(SelmetraSettings.SERVER, key)), problems::add);
        // Problems arrive in the order the bad values are read: the lifetime, then the surface
        // count.
        assertEquals("lifetimeSeconds = 5 is not allowed; using the default", problems.get(0));
        assertEquals("selmetra-server.toml lists 1025 surfaces, more than 1024: using the default surfaces until the list is shortened", problems.get(1));
        assertEquals(SelmetraSettings.defaultValue(SelmetraSettings.SERVER, "lifetimeSeconds"), settings.values().get("lifetimeSeconds"));
        // The default surfaces stand in for the refused list, and they include sand.
        assertTrue(settings.policy().listed("minecraft:sand"));
    }

    @Test
    void payloadsRoundTripThroughTheirCodecsAndRefuseWhatTheyCannotCarry() {
        ServerSettings settings = ServerSettings.from(key -> SelmetraSettings.defaultValue(SelmetraSettings.SERVER, key), problem -> fail(problem));
        // Encode and decode share one buffer, so decoding reads from where writing began.
        class_9129 written = new class_9129(Unpooled.buffer(), class_5455.BUILT_IN);
        TrackPayload.encodeSettings(written, settings);
        assertEquals(settings, TrackPayload.decodeSettings(written));
        class_9129 short12 = new class_9129(Unpooled.buffer(), class_5455.BUILT_IN);
        // Only a count of 12 is written through method_10804, one short, so decoding fails at the
        // count.
        short12.method_10804(12);
        assertEquals("Expected 13 settings, got 12", assertThrows(IllegalArgumentException.class, () -> TrackPayload.decodeSettings(short12)).getMessage());

        Track print = new Track(7, UUID.randomUUID(), "minecraft:overworld", "minecraft:pig", 1.5, -59.988, 2.5, 90f, 0.25f, 0.25f,
                Track.Kind.ANIMAL, Track.Shape.HOOF, true, 40, 0.1);
        // A fade window of 1200 then 3600 round-trips.
        TrackPayload payload = new TrackPayload("minecraft:overworld", TrackRules.Mode.ITEM, true, 32, 45, 1200, 3600, List.of(print));
        written = new class_9129(Unpooled.buffer(), class_5455.BUILT_IN);
        TrackPayload.CODEC.encode(written, payload);
        assertEquals(payload, TrackPayload.CODEC.decode(written));
        // 601 tracks are refused while encoding.
        TrackPayload tooMany = new TrackPayload("minecraft:overworld", TrackRules.Mode.ITEM, true, 32, 45, 0, 0, Collections.nCopies(601, print));
        assertEquals("Too many tracks", assertThrows(IllegalArgumentException.class, () -> TrackPayload.CODEC.encode(new class_9129(Unpooled.buffer(), class_5455.BUILT_IN), tooMany)).getMessage());
        written = new class_9129(Unpooled.buffer(), class_5455.BUILT_IN);
        // A window of 60 then 20 encodes without complaint but is refused when decoded.
        TrackPayload.CODEC.encode(written, new TrackPayload("minecraft:overworld", TrackRules.Mode.ITEM, true, 32, 45, 60, 20, List.of()));
        class_9129 backwards = written;
        assertEquals("Invalid fade window", assertThrows(IllegalArgumentException.class, () -> TrackPayload.CODEC.decode(backwards)).getMessage());
    }

    @Test
    void theHelloAcceptsOnlyTheAnswerToItsOwnChallengeFromTheSameNetwork() {
        try {
            VNetwork.install(new VNetwork.Services() {
                // Every transport call returns null; only the display name and version matter
                // here, and they shape the mismatch message.
                public VNetwork.Transport open(VNetwork network) {
                    return (VNetwork.Transport) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {VNetwork.Transport.class}, (p, m, a) -> null);
                }
                public String displayName(String modId) { return "Mod " + modId; }
                public String version(String modId) { return "2.0"; }
            });
        } catch (IllegalStateException alreadyInstalled) { /* by another test in this JVM */ }
        // Two networks with the same protocol but different ids, so only the id tells their
        // answers apart.
        VNetwork server = VNetwork.create("rules_server", "7"), stranger = VNetwork.create("rules_stranger", "7");
        UUID challenge = UUID.randomUUID();
        byte[] hello = server.serverHello(challenge).encode();
        // An empty result means the answer is accepted.
        assertTrue(server.checkAnswer(challenge, server.answer(hello)).isEmpty());
        String mismatch = "This server runs Mod rules_server 2.0 (protocol 7); your client's Mod rules_server 2.0 does not match it. Install the server's version to join.";
        // The right answer to another challenge is refused with the full mismatch message.
        assertEquals(mismatch, server.checkAnswer(UUID.randomUUID(), server.answer(hello)).orElseThrow().getString(), "a stale challenge");
        assertTrue(server.checkAnswer(challenge, stranger.answer(hello)).isPresent(), "another network's fingerprint");
        // Bytes that are no answer still get a message, with the client's version unknown.
        assertTrue(server.checkAnswer(challenge, new byte[] {1, 2, 3}).orElseThrow().getString().contains("(unknown version)"));
    }
}
