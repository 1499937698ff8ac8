/*
 * Keeps the client's picture of nearby tracks: payloads from TrackPayload create, retarget or
 * retire Mark entries in MARKS, and each mark blends its opacity and wear toward the latest server
 * values over time. The per-tick hook advances an estimate of server time between payloads, drops
 * marks that have finished fading out and feeds the hovered and nearby traces into FOCUS. The HUD
 * hook then reads the same visible list to describe the focused trace and whether a continuation
 * exists. All of this state is static and shared with TrackRenderer, which is reset or invalidated
 * whenever marks, settings or the look change. wire must run once to connect these hooks.
 */
package dev.selmetra.game.client;

import dev.selmetra.common.ClientLook;
import dev.selmetra.common.ScentLine;
import dev.selmetra.common.SurfacePolicy;
import dev.selmetra.common.Track;
import dev.selmetra.common.TrackRules;
import dev.selmetra.common.TrailReading;
import dev.selmetra.common.settings.ServerSettings;
import dev.selmetra.game.Installed;
import dev.selmetra.game.TrackPayload;
import dev.selmetra.game.TrackerEquipment;
import dev.selmetra.game.client.settings.SettingsTree;
import dev.selmetra.vlib.client.VClient;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3959;
import net.minecraft.class_638;

/** Client-side track state and hooks shared by every Selmetra loader. */
public final class SelmetraClient {
    /**
     * Filled by the loader through SelmetraClientPlatform.install. look reads it only while no
     * preview is set.
     */
    static final Installed<SelmetraClientPlatform> PLATFORM = new Installed<>("SelmetraClientPlatform");
    /** Every mark currently on the client. */
    public static final Map<Long, Mark> MARKS = new HashMap<>();
    /** The server rule for this dimension. */
    public static TrackRules.Mode mode = TrackRules.Mode.VISIBLE;
    /**
     * Set from each payload and required, together with worn equipment, for reading and for the
     * non-VISIBLE modes.
     */
    static boolean wearing;
    static double range;
    static String dimension = "";
    /**
     * serverTick from the last payload plus ticksSincePayload gives the estimated current server
     * tick used by ageTicks.
     */
    private static long serverTick;
    private static int ticksSincePayload;
    private static int unaidedClear;
    private static int unaidedVisible;
    /**
     * Compared by identity with the current level, so a new level object triggers clear even
     * within the same dimension.
     */
    private static class_638 previousLevel;
    /**
     * False after a clear, so the first payload only fills MARKS and spawns no particles for
     * traces that already existed.
     */
    private static boolean initialized;
    private static ServerSettings settings;
    private static ClientLook preview;
    private static final TrailReading.Focus FOCUS = new TrailReading.Focus();

    private SelmetraClient() {}

    /** Loader bridge hooks. */
    public static void wire() {
        // Receivers are assigned before listening is registered at client setup.
        TrackPayload.receiver = SelmetraClient::receive;
        TrackPayload.settingsReceiver = SelmetraClient::receiveSettings;
        VClient.clientSetup(TrackPayload::listen);
        VClient.clientTick(VClient.Phase.END, SelmetraClient::tick);
        VClient.clientTick(VClient.Phase.END, TrackRenderer::tick);
        VClient.hud(SelmetraClient::hud);
        VClient.renderWorld(TrackRenderer::render);
        // Disconnect also forgets the level and server settings, so the next world starts from
        // nothing.
        VClient.disconnect(() -> { clear(); previousLevel = null; settings = null;
                                   TrackRenderer.invalidate(); });
        SettingsTree.wire();
    }

    /** The installed loader's client look; the local preview supersedes it. */
    static ClientLook look() {
        // Reads preview once so the null check and the returned value are the same object.
        var previewing = preview;
        return previewing != null ? previewing : PLATFORM.get().look();
    }

    /** Show a freshly-edited look against the live marks instead of the saved one. */
    public static void preview(ClientLook look) {
        preview = look;
        TrackRenderer.invalidate();
    }

    /** The surface policy from the server's settings, if any have arrived. */
    static SurfacePolicy surfacePolicy() {
        return settings == null ? null : settings.policy();
    }
    public static ServerSettings serverSettings() { return settings; }
    private static void receiveSettings(ServerSettings received) {
        settings = received; TrackRenderer.invalidate();
    }

    /** The client's world time, as doubles for the fades. */
    public static double now() {
        var mc = class_310.method_1551();
        return mc.field_1687 == null ? 0 : mc.field_1687.method_8510();
    }

    private static void receive(TrackPayload payload) {
        var mc = class_310.method_1551();
        // Payloads for any dimension other than the current level's are ignored outright.
        if (mc.field_1687 == null || mc.field_1724 == null || !mc.field_1687.method_27983().method_29177().toString().equals(payload.dimension())) return;
        // A change of level or dimension wipes the old marks before the new payload is applied.
        if (previousLevel != mc.field_1687 || !dimension.equals(payload.dimension())) clear();
        previousLevel = mc.field_1687;
        dimension = payload.dimension();
        mode = payload.mode();
        wearing = payload.wearing();
        range = payload.range();
        serverTick = payload.tick();
        ticksSincePayload = 0;
        unaidedClear = payload.unaidedClear();
        unaidedVisible = payload.unaidedVisible();

        double now = now();
        // When traces are not allowed, marks are dropped at once with no fade. initialized is
        // still set so later payloads do not count as a first payload.
        if (!allowed()) {
            MARKS.clear();
            FOCUS.clear();
            TrackRenderer.reset();
            initialized = true;
            return;
        }

        var present = new HashSet<Long>();
        int particles = 0;
        for (var track : payload.tracks()) {
            present.add(track.id());
            var mark = MARKS.get(track.id());
            if (mark == null) {
                MARKS.put(track.id(), new Mark(track, now));
                // Particles appear only after the first payload, for tracks at most 5 ticks old,
                // and at most 16 per payload because the post-increment counts each attempt. With
                // 20 fresh tracks, the first 16 get particles.
                if (initialized && payload.tick() - track.born() <= 5 && look().groundParticles() && particles++ < 16) particle(track);
            } else {
                // A wear change restarts the blend from the currently shown wear, not from the old
                // target, so there is no jump.
                if (track.wear() != mark.targetWear) {
                    mark.oldWear = mark.wear(now);
                    mark.targetWear = track.wear();
                    mark.wearUpdated = now;
                }
                // Opacity restarts its blend on every payload, from the value currently shown
                // toward the new target.
                mark.oldOpacity = mark.opacity(now);
                mark.updated = now;
                mark.targetOpacity = track.opacity();
                mark.track = track;
                mark.removed = false;
            }
        }
        // Marks absent from this payload fade to zero once, and removed stops them being
        // restarted. tick deletes them 5 units after this point.
        for (var mark : MARKS.values())
            if (!present.contains(mark.track.id()) && !mark.removed) {
                mark.oldOpacity = mark.opacity(now);
                mark.targetOpacity = 0;
                mark.updated = now;
                mark.removed = true;
            }
        TrackRenderer.snapshot(payload.tracks());
        initialized = true;
    }

    private static void particle(Track track) {
        var mc = class_310.method_1551();
        // 576 is 24 squared, so only traces within 24 blocks of the player spawn a particle.
        if (mc.field_1724 == null || track.distanceSquared(mc.field_1724.method_23317(), mc.field_1724.method_23318(), mc.field_1724.method_23321()) > 576) return;
        var pos = class_2338.method_49637(track.x(), track.y() - 0.04, track.z());
        // The block just below the trace supplies a packed RGB colour, which is split into 0..1
        // channels for the dust.
        int rgb = mc.field_1687.method_8320(pos).method_26205(mc.field_1687, pos).field_16011;
        var color = new org.joml.Vector3f(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f);
        mc.field_1687.method_8406(new class_2390(color, 0.35f), track.x(), track.y() + 0.04, track.z(), 0, 0.015, 0);
    }

    /** Whether the dimension's traces can arrive at all. */
    public static boolean allowed() {
        var mc = class_310.method_1551();
        // In VISIBLE mode anyone sees traces. Otherwise both the server's wearing flag and locally
        // worn equipment are needed.
        return mc.field_1724 != null && mc.field_1687 != null
                && dimension.equals(mc.field_1687.method_27983().method_29177().toString())
                && (mode == TrackRules.Mode.VISIBLE || wearing && TrackerEquipment.wornBy(mc.field_1724));
    }

    /** Whether the player is actually reading the trail. */
    public static boolean reading() {
        var player = class_310.method_1551().field_1724;
        // Unlike allowed, this needs the equipment even in VISIBLE mode.
        return allowed() && wearing && player != null && TrackerEquipment.wornBy(player);
    }

    /** Current server age of a track in ticks. */
    static double ageTicks(Track track) {
        // Counts ticks elapsed since the last payload locally. With serverTick 1000, born 940 and
        // 7 ticks since, the age is 67.
        return serverTick - track.born() + ticksSincePayload;
    }

    /** The unaided fade a mark presents now; full while reading. */
    static double unaidedFade(Track track) {
        if (reading()) return 1;
        return TrackRules.unaidedFade(ageTicks(track), unaidedClear, unaidedVisible);
    }

    /** The marks in range that are still showing, nearest first, capped per frame. */
    public static List<Mark> visible(double now) {
        var mc = class_310.method_1551();
        if (!allowed()) return List.of();
        var look = look();
        // Uses the smaller of the server range and the look's draw distance, keeps marks above
        // 0.005 opacity, sorts them nearest first and cuts to the per-frame cap.
        double distance = Math.min(range, look.drawDistance());
        return MARKS.values().stream()
                .filter(m -> m.opacity(now) > 0.005
                        && m.track.distanceSquared(mc.field_1724.method_23317(), mc.field_1724.method_23318(), mc.field_1724.method_23321()) < distance * distance)
                .sorted(Comparator.comparingDouble(m -> m.track.distanceSquared(mc.field_1724.method_23317(), mc.field_1724.method_23318(), mc.field_1724.method_23321())))
                .limit(look.maxDecalsPerFrame())
                .toList();
    }

    /** The trace struck by the look ray, for the tooltip. */
    static Track hovered(List<Mark> visible) {
        if (!reading()) return null;
        var mc = class_310.method_1551();
        var eye = mc.field_1724.method_33571();
        var look = mc.field_1724.method_5720();
        // The hit test intersects the ray with a horizontal plane by dividing by the ray's y, so
        // rays that are not clearly pointing down are rejected first.
        if (look.field_1351 >= -0.03) return null;
        var end = eye.method_1019(look.method_1021(6));
        var block = mc.field_1687.method_17742(new class_3959(eye, end, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, mc.field_1724));
        // A miss allows the full 6 blocks. A block hit limits the search to its distance plus
        // 0.08, so traces lying on the struck surface still qualify.
        double max = block.method_17783() == class_239.class_240.field_1333 ? 6 : eye.method_1022(block.method_17784()) + 0.08;
        Track best = null;
        double nearest = max;
        double size = look().trackSize();
        for (var mark : visible) {
            if (mark.removed) continue;
            var t = mark.track;
            // The distance along the ray to the horizontal plane at the trace's height. A negative
            // value means the plane is behind the eye.
            double distance = (t.y() - eye.field_1351) / look.field_1351;
            if (distance < 0 || distance > nearest) continue;
            var at = eye.method_1019(look.method_1021(distance));
            double dx = at.field_1352 - t.x(), dz = at.field_1350 - t.z();
            double angle = Math.toRadians(t.yaw());
            // Rotates the hit offset into the trace's frame by its yaw, then tests against half
            // its size and length, scaled by the look, with a 0.025 margin. Shrinking nearest
            // makes the closest hit win.
            double side = Math.cos(angle) * dx + Math.sin(angle) * dz;
            double forward = -Math.sin(angle) * dx + Math.cos(angle) * dz;
            if (Math.abs(side) <= t.size() * size / 2 + 0.025 && Math.abs(forward) <= t.length() * size / 2 + 0.025) {
                best = t;
                nearest = distance;
            }
        }
        return best;
    }

    private static List<Track> readable(List<Mark> marks) {
        return marks.stream().filter(m -> !m.removed).map(m -> m.track).toList();
    }

    /** The trace the HUD describes and the next call can continue. */
    public static Track focused(List<Mark> marks) {
        if (!reading()) return null;
        var track = FOCUS.current(readable(marks));
        var mc = class_310.method_1551();
        // 36 is 6 squared, and the focused trace must also be reachable by a ray from the eye to
        // just above it that reports the same result type treated above as a miss.
        if (track == null || track.distanceSquared(mc.field_1724.method_23317(), mc.field_1724.method_23318(), mc.field_1724.method_23321()) > 36) return null;
        var eye = mc.field_1724.method_33571();
        var target = new class_243(track.x(), track.y() + 0.035, track.z());
        var hit = mc.field_1687.method_17742(new class_3959(eye, target, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, mc.field_1724));
        return hit.method_17783() == class_239.class_240.field_1333 ? track : null;
    }

    /** TrailReading over the heard marks, gated by ScentLine.withinLink. */
    public static Track continuation(Track from, List<Mark> marks) {
        var next = TrailReading.next(from, readable(marks));
        if (next == null) return null;
        // A next trace found by TrailReading is still rejected when its horizontal offset fails
        // ScentLine.withinLink.
        return ScentLine.withinLink(next.x() - from.x(), next.z() - from.z()) ? next : null;
    }

    static int color(Track.Kind kind) {
        return look().color(kind);
    }

    /** Draws the tooltip for the focused trace. */
    private static void hud(class_332 graphics, float partialTick) {
        var mc = class_310.method_1551();
        // Draws nothing unless field_1842 is false, field_1755 is null and the player is reading.
        if (mc.field_1690.field_1842 || mc.field_1755 != null || !reading()) return;
        // Evaluated one unit ahead, as in tick, so a mark first seen now has a fade-in factor of
        // 1/5 instead of 0 and passes the 0.005 opacity cut.
        var marks = visible(now() + 1);
        var track = focused(marks);
        if (track == null) return;
        // An entity type id such as a:b becomes the key entity.a.b.
        var species = class_2561.method_43471("entity." + track.entityType().replace(':', '.'));
        var text = class_2561.method_43469("selmetra.track", species,
                class_2561.method_43471("selmetra.age." + track.age()),
                class_2561.method_43471("selmetra.condition." + track.condition()),
                class_2561.method_43471("selmetra.gait." + track.gaitWord()));
        int width = mc.field_1772.method_27525(text);
        // Centres the text 18 pixels below the screen middle, on a backing box padded 5 pixels at
        // the sides and 4 above and below.
        int x = (graphics.method_51421() - width) / 2;
        int y = graphics.method_51443() / 2 + 18;
        graphics.method_25294(x - 5, y - 4, x + width + 5, y + mc.field_1772.field_2000 + 4, 0xB0202524);
        // The kind colour is forced fully opaque by OR-ing in the alpha byte.
        graphics.method_51439(mc.field_1772, text, x, y, 0xFF000000 | color(track.kind()), false);
        if (continuation(track, marks) == null) {
            var gap = class_2561.method_43471("selmetra.no_continuation");
            graphics.method_51439(mc.field_1772, gap, (graphics.method_51421() - mc.field_1772.method_27525(gap)) / 2, y + mc.field_1772.field_2000 + 7, 0xFFBBB9AE, true);
        }
    }

    private static void tick() {
        var mc = class_310.method_1551();
        if (previousLevel != mc.field_1687) {
            clear();
            previousLevel = mc.field_1687;
        }
        // The server-time estimate advances only while a level exists and method_1493 returns
        // false.
        if (mc.field_1687 != null && !mc.method_1493()) ticksSincePayload++;
        double now = now();
        // Finished fade-outs leave MARKS once 5 units have passed since they were flagged removed.
        MARKS.values().removeIf(m -> m.removed && now - m.updated > 5);
        if (reading() && mc.field_1755 == null) {
            var marks = visible(now + 1);
            var nearby = readable(marks).stream()
                    .filter(t -> t.distanceSquared(mc.field_1724.method_23317(), mc.field_1724.method_23318(), mc.field_1724.method_23321()) <= 36)
                    .toList();
            // The current time is truncated to whole units for FOCUS.
            FOCUS.update(hovered(marks), nearby, (long) now);
        } else
            FOCUS.clear();
    }

    /**
     * Mode, settings and preview are left as they are. Only per-world track state is reset.
     */
    private static void clear() {
        MARKS.clear();
        FOCUS.clear();
        TrackRenderer.reset();
        dimension = "";
        initialized = false;
        wearing = false;
        range = 0;
        serverTick = 0;
        ticksSincePayload = 0;
        unaidedClear = 0;
        unaidedVisible = 0;
    }

    /** A mark's short fades. */
    public static final class Mark {
        public Track track;
        /**
         * Start of the fade-in that multiplies opacity, so a new mark reaches full strength 5
         * units after it first appears.
         */
        double firstSeen;
        double updated;
        double oldOpacity;
        double targetOpacity;
        double oldWear;
        double targetWear;
        double wearUpdated;
        public boolean removed;

        Mark(Track track, double now) {
            this.track = track;
            firstSeen = now;
            updated = now;
            oldOpacity = track.opacity();
            targetOpacity = oldOpacity;
            oldWear = targetWear = track.wear();
            wearUpdated = now;
        }

        public double wear(double now) {
            // Blends linearly over 20 units from the wear shown at the last change to the new
            // target.
            return oldWear + (targetWear - oldWear) * Math.clamp((now - wearUpdated) / 20, 0, 1);
        }

        public double opacity(double now) {
            // Blends over 5 units and then applies the fade-in. Old 1, target 0 and 2 units
            // elapsed give a mix of 0.4, so the opacity is 0.6 before the fade-in factor.
            double mix = Math.clamp((now - updated) / 5, 0, 1);
            return (oldOpacity + (targetOpacity - oldOpacity) * mix) * Math.clamp((now - firstSeen) / 5, 0, 1);
        }
    }
}
