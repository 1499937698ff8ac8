/*
 * Turns per-tick movement of living entities into footprint steps held in one in-memory
 * TrackStore, and every fifth server tick sends each player the tracks near them. entityTick
 * filters entities, then sends each one either to airborne, which records the jump, or to sample,
 * which picks a gait from distance and smoothed speed. footfall places each foot by raycasting
 * down to a supporting surface and hands the contacts to the entity's Footfalls buffer, whose
 * finished steps commit writes to the store. Per-entity state lives in SOURCES, keyed by UUID. The
 * static tick counter ages steps and is advanced only by tick(MinecraftServer).
 */
package dev.selmetra.game;

import com.mojang.logging.LogUtils;

import dev.selmetra.common.FootProfile;
import dev.selmetra.common.Footfalls;
import dev.selmetra.common.PolicyBroadcast;
import dev.selmetra.common.ProfileDefinition;
import dev.selmetra.common.ShapeRules;
import dev.selmetra.common.Stride;
import dev.selmetra.common.SurfacePolicy;
import dev.selmetra.common.Track;
import dev.selmetra.common.TrackRules;
import dev.selmetra.common.TrackStore;
import dev.selmetra.common.settings.ServerSettings;
import dev.selmetra.integration.NaturalistIntegration;
import dev.selmetra.vlib.common.VPlatform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * The server side of SELMETRA. Every tick living entities near a player are
 * sampled for footfalls; every fifth tick each player is sent a
 * {@link TrackPayload} with the tracks of that player's dimension.
 *
 * <p>SELMETRA writes <strong>nothing</strong> to the world. Every track lives in
 * the store below, which is held in memory only.
 */
public final class TrackServer {
    private static final Logger LOG = LogUtils.getLogger();

    /**
     * The only track storage; unload, the once-a-second cleanup, reset and clear all act on this
     * same instance.
     */
    private static final TrackStore STORE = new TrackStore();

    /**
     * Per-entity trail state kept between ticks: where it last stood on
     * ground, its smoothed speed and what it did while in the air.
     */
    private static final class Source {
        /**
         * Dimension id string fixed at creation; a sample in any other dimension discards this
         * Source and starts a new one.
         */
        final String dimension;
        final Footfalls feet = new Footfalls();
        String type = "";
        Track.Kind kind = Track.Kind.MOB;
        /**
         * Last point up to which ground continuity was checked; footfall and restart move it, and
         * continuousGround tests the route from it.
         */
        class_243 continuity;
        /**
         * Last grounded position and its tick: the base for the speed sample, the teleport jump
         * test and the takeoff point of a jump.
         */
        class_243 ground;
        long groundTick;
        /**
         * Tick of the last sample or airborne update; the once-a-second sweep drops Sources unseen
         * for more than 40 ticks.
         */
        long seen;
        double speed; // the smoothed speed Stride's hysteresis reads
        boolean speedSeeded;
        /**
         * Latched once running(…, false) approves a run, so later samples apply the stricter
         * already-running test; cleared after each footfall and on restart.
         */
        boolean runningDecision;
        boolean airborne;
        boolean disqualified;
        int airTicks;
        /**
         * Where the current jump started; its Y is lifted to the current height while flying or
         * climbing so that only the final fall counts.
         */
        class_243 takeoff;
        class_243 previousAir;
        double peakFall;
        double lastAirY;
        /**
         * Longest single-tick move during the jump, passed to Stride to tell a jump from a launch
         * or push.
         */
        double largestTickMove;

        /**
         * The first sample only anchors the footfall buffer at the spawn point; no step is left
         * until the entity has covered a full stride from it.
         */
        Source(String dimension, class_243 at, long tick) {
            this.dimension = dimension;
            this.continuity = at;
            this.ground = at;
            this.groundTick = tick;
            this.seen = tick;
            this.feet.anchor(at.field_1352, at.field_1350);
        }
    }

    /**
     * Kind, foot profile and size factor of one entity for one sample; scale multiplies every foot
     * offset and size.
     */
    private record Resolved(Track.Kind kind, FootProfile profile, float scale) {}

    private TrackServer() {
    }

    /**
     * Called once per entity per tick. Riding is not walking: a passenger
     * leaves no tracks while it rides.
     */
    public static void entityTick(class_1309 entity) {
        // Only server-side levels are handled.
        if (!(entity.method_37908() instanceof class_3218 level)) {
            return;
        }
        // The volatile field is read once into a local so the null check and the call see the same
        // observer.
        Observer watching = observer;
        if (watching != null) {
            watching.ticked(entity);
        }
        // Entities that are dead, of class_1531, or that pass any of the other four checks have
        // their pending steps committed and their trail closed, so no stride is drawn across that
        // gap.
        if (!entity.method_5805() || entity instanceof class_1531
                || entity.method_7325() || entity.method_5765()
                || entity.method_5816() || entity.method_5771()) {
            breakTrail(entity);
            return;
        }
        // Sampling runs only while at least one player for whom method_7325 is false is within
        // squared distance 64 * 64 = 4096 of the entity; otherwise the trail is closed.
        if (level.method_18456().stream().noneMatch(p -> !p.method_7325() && p.method_5858(entity) <= 64.0 * 64.0)) {
            breakTrail(entity);
            return;
        }
        TrackRules rules = SelmetraPlatform.get().rules();
        if (entity instanceof class_1657 && !rules.playerTracks()) {
            breakTrail(entity);
            return;
        }
        // Any tick off the ground goes to airborne; the next grounded sample then decides whether
        // the landing continues the trail.
        if (!entity.method_24828()) {
            airborne(entity, level, tick);
            return;
        }
        sample(entity, level, rules, tick);
    }

    static void airborne(class_1309 entity, class_3218 level, long tick) {
        // No Source means the entity was never sampled on the ground, so there is no trail to
        // carry through the air.
        Source s = SOURCES.get(entity.method_5667());
        if (s == null) {
            return;
        }
        if (!s.dimension.equals(level.method_27983().method_29177().toString())) {
            breakTrail(entity);
            return;
        }
        class_243 at = entity.method_19538();
        // On the first airborne tick the ground route since the last step is checked, and the jump
        // state is seeded from the last grounded position.
        if (!s.airborne) {
            if (!continuousGround(entity, level, s.continuity, s.ground)) {
                restart(s, entity.method_5667(), s.ground, tick);
            }
            s.airborne = true;
            s.airTicks = 0;
            s.takeoff = s.ground;
            s.previousAir = s.ground;
            s.peakFall = 0.0;
            s.largestTickMove = 0.0;
            s.disqualified = false;
        }
        s.airTicks++;
        s.seen = tick;
        s.largestTickMove = Math.max(s.largestTickMove, at.method_1022(s.previousAir));
        s.previousAir = at;
        s.lastAirY = at.field_1351;
        // Keeps the largest fall value seen during the jump rather than the one at landing.
        s.peakFall = Math.max(s.peakFall, entity.field_6017);
        boolean flying = entity.method_6128()
                || (entity instanceof class_1657 p && p.method_31549().field_7479);
        if (flying) {
            // Any flying tick disqualifies the whole jump from linking the trail across the air.
            s.disqualified = true;
        }
        if (flying
                || entity.method_6101()
                || entity.method_6059(class_1294.field_5906)) {
            // Only the takeoff Y moves to the current height; X and Z stay at the real takeoff
            // point so the horizontal jump length is still correct.
            s.takeoff = new class_243(s.takeoff.field_1352, at.field_1351, s.takeoff.field_1350);
            s.peakFall = 0.0;
        }
        // Equality makes the restart happen once, on the 101st airborne tick; airTicks keeps
        // counting, so ticks 102 and later do not restart again.
        if (s.airTicks == 101) {
            restart(s, entity.method_5667(), at, tick);
        }
    }

    static void sample(class_1309 entity, class_3218 level, TrackRules rules, long tick) {
        Observer watching = observer;
        if (watching != null) {
            watching.sample(entity);
        }
        class_2960 typeId = class_7923.field_41177.method_10221(entity.method_5864());
        String type = typeId.toString();
        // Excluded types and types whose profile override is disabled leave nothing, and any trail
        // they had is closed.
        if (ShapeRules.excludes(type)) {
            breakTrail(entity);
            return;
        }
        ProfileDefinition.Selection override = ServerProfiles.select(level.method_8503(), typeId, entity.method_6109());
        if (override != null && override.disabled()) {
            breakTrail(entity);
            return;
        }
        UUID source = entity.method_5667();
        String dim = level.method_27983().method_29177().toString();
        class_243 at = entity.method_19538();
        Source s = SOURCES.get(source);
        // breakTrail commits whatever the old Source still held in its former dimension before a
        // fresh Source is anchored here; this sample places no step.
        if (s == null || !s.dimension.equals(dim)) {
            // a new trail (or one that followed its entity across dimensions)
            breakTrail(entity);
            SOURCES.put(source, new Source(dim, at, tick));
            return;
        }
        s.seen = tick;
        // First grounded sample after a jump: Stride decides whether the trail links across the
        // air and whether the landing leaves its own mark.
        if (s.airborne) {
            s.largestTickMove = Math.max(s.largestTickMove, at.method_1022(s.previousAir));
            double horizontal = Math.hypot(at.field_1352 - s.takeoff.field_1352, at.field_1350 - s.takeoff.field_1350);
            boolean link = Stride.linksAcrossAir(
                    s.airTicks, horizontal, s.largestTickMove, true, s.disqualified);
            boolean landingMark = Stride.landing(s.takeoff.field_1351, at.field_1351, s.peakFall,
                    s.lastAirY, horizontal, s.largestTickMove, true);
            s.airborne = false;
            if (!link) {
                // When the jump does not link, the pending steps are committed and the footfall
                // buffer is re-anchored at the landing spot, so the next stride is measured from
                // there.
                restart(s, source, at, tick);
            }
            s.continuity = at;
            s.ground = at;
            s.groundTick = tick;
            // Steps the buffer has held long enough are committed before any new footfall is
            // added.
            commit(s, source, s.feet.idle(tick), rules);
            Resolved resolved = resolve(entity, type, override);
            float largest = resolved.profile.largestFoot() * resolved.scale;
            // A landing mark uses the profile's landing feet and the sneaking flag as its light
            // flag, and skips the stride-distance test.
            if (landingMark) {
                footfall(entity, level, rules, s, resolved, Track.Gait.LANDING,
                        entity.method_18276(), tick);
                return;
            }
            // The landing path then picks a gait with the same rules as the grounded path below.
            double walk = Stride.walkPace(
                    entity.method_17682(), entity.method_17681(), rules.strideScale(), largest);
            double distance = s.feet.distance(at.field_1352, at.field_1350);
            Track.Gait gait = null;
            boolean light = false;
            if (entity.method_18276()) {
                s.runningDecision = false;
                if (distance >= Stride.lightPace(walk, largest)) {
                    gait = Track.Gait.WALKING;
                    light = true;
                }
            } else if (distance >= walk) {
                if (!s.runningDecision) {
                    if (running(entity, s, false)) {
                        s.runningDecision = true;
                    } else {
                        gait = Track.Gait.WALKING;
                    }
                }
                if (s.runningDecision) {
                    if (!running(entity, s, true)) {
                        gait = Track.Gait.WALKING;
                    } else if (distance >= Stride.runPace(walk)) {
                        gait = Track.Gait.RUNNING;
                    }
                }
            }
            if (gait == null) {
                return;
            }
            s.runningDecision = false;
            footfall(entity, level, rules, s, resolved, gait, light, tick);
            return;
        }
        // The 8.0 limit is checked before the speed update, so a jump in position never feeds the
        // smoothed speed.
        if (at.method_1022(s.ground) > 8.0) {
            // teleported or pushed: the old trail stays behind and a new one begins
            restart(s, source, at, tick);
            s.ground = at;
            s.groundTick = tick;
            return;
        }
        // Speed is horizontal distance per tick since the last ground sample: 1.5 blocks over 3
        // ticks gives 0.5, which Stride.smooth blends into s.speed; the first sample after a
        // restart seeds it.
        long elapsed = tick - s.groundTick;
        if (elapsed > 0) {
            s.speed = Stride.smooth(s.speed,
                    Math.hypot(at.field_1352 - s.ground.field_1352, at.field_1350 - s.ground.field_1350) / elapsed,
                    s.speedSeeded);
            s.speedSeeded = true;
        }
        s.ground = at;
        s.groundTick = tick;
        commit(s, source, s.feet.idle(tick), rules);
        Resolved resolved = resolve(entity, type, override);
        float largest = resolved.profile.largestFoot() * resolved.scale;
        double walk = Stride.walkPace(
                entity.method_17682(), entity.method_17681(), rules.strideScale(), largest);
        // Distance is measured from the footfall buffer's anchor, not from the previous tick, so
        // slow motion builds up until it reaches a full stride.
        double distance = s.feet.distance(at.field_1352, at.field_1350);
        Track.Gait gait = null;
        boolean light = false;
        if (entity.method_18276()) {
            // sneaking leaves light walking steps and never a run
            s.runningDecision = false;
            if (distance >= Stride.lightPace(walk, largest)) {
                gait = Track.Gait.WALKING;
                light = true;
            }
        } else if (distance >= walk) {
            if (!s.runningDecision) {
                if (running(entity, s, false)) {
                    s.runningDecision = true;
                } else {
                    gait = Track.Gait.WALKING;
                }
            }
            if (s.runningDecision) {
                if (!running(entity, s, true)) {
                    gait = Track.Gait.WALKING;
                } else if (distance >= Stride.runPace(walk)) {
                    gait = Track.Gait.RUNNING;
                }
            }
        }
        if (gait == null) {
            return;
        }
        // The decision is only cleared once a step is placed, so it holds across the samples spent
        // waiting for a longer run stride.
        s.runningDecision = false;
        footfall(entity, level, rules, s, resolved, gait, light, tick);
    }

    private static boolean running(class_1309 entity, Source s, boolean alreadyRunning) {
        // When method_5642 returns a player, the entity counts as controlled and its sprint flag
        // is read from that player rather than from the entity.
        boolean controlled = entity.method_5642() instanceof class_1657;
        boolean sprinting = entity instanceof class_1657
                ? entity.method_5624()
                : controlled && entity.method_5642().method_5624();
        return Stride.running(entity instanceof class_1657, sprinting, controlled,
                controlled && entity.method_48155(), s.speed,
                entity.method_45325(class_5134.field_23719),
                alreadyRunning);
    }

    /**
     * Players are PLAYER, the six listed method_5891 values are ANIMAL and all others are MOB; a
     * naturalist type becomes ANIMAL, and a profile override replaces only the profile, keeping
     * that kind.
     */
    private static Resolved resolve(class_1309 entity, String type, ProfileDefinition.Selection override) {
        Track.Kind kind;
        if (entity instanceof class_1657) {
            kind = Track.Kind.PLAYER;
        } else {
            switch (entity.method_5864().method_5891()) {
                case field_6294, field_6303, field_6300, field_24460, field_30092, field_34447 ->
                        kind = Track.Kind.ANIMAL;
                default -> kind = Track.Kind.MOB;
            }
        }
        FootProfile profile = ShapeRules.profile(type, kind);
        if (VPlatform.isModLoaded("naturalist") && type.startsWith("naturalist:")) {
            kind = Track.Kind.ANIMAL;
            profile = NaturalistIntegration.profile(type, profile);
        }
        if (override != null) {
            profile = override.profile();
        }
        // Current method_17681 over the type's method_17685: 0.3 over 0.6 gives 0.5; the baby flag
        // is passed only when no override asks for exactBaby.
        float growth = entity.method_17681() / entity.method_5864().method_17685();
        float scale = profile.scale(growth, entity.method_17825(),
                entity.method_6109() && (override == null || !override.exactBaby()));
        return new Resolved(kind, profile, scale);
    }

    private static void footfall(class_1309 entity, class_3218 level, TrackRules rules,
            Source s, Resolved r, Track.Gait gait, boolean light, long tick) {
        UUID source = entity.method_5667();
        class_243 at = entity.method_19538();
        s.type = class_7923.field_41177
                .method_10221(entity.method_5864()).toString();
        s.kind = r.kind;
        double dx = at.field_1352 - s.feet.anchorX();
        double dz = at.field_1350 - s.feet.anchorZ();
        // Travel direction runs from the buffer anchor to here: dx = 0, dz = 1 gives 0 degrees, dx
        // = 1, dz = 0 gives -90; below a squared distance of 1e-8 the entity's own yaw is used.
        float travelYaw = (dx * dx + dz * dz) < 1e-8
                ? entity.method_36454()
                : (float) Math.toDegrees(Math.atan2(-dx, dz));
        // Players place feet along their facing; every other entity places them along the
        // direction it actually moved.
        float yaw = entity instanceof class_1657 ? entity.method_36454() : travelYaw;

        // The route check runs before this step is placed, so the new step begins a fresh trail
        // rather than joining the old one.
        if (!continuousGround(entity, level, s.continuity, at)) {
            // no supported ground between the last step and here: the trail breaks
            commit(s, source, s.feet.flush(tick), rules);
            STORE.breakTrail(source);
        }

        double angle = Math.toRadians(yaw);
        List<FootProfile.Foot> feet = gait == Track.Gait.LANDING
                ? r.profile.landing()
                : r.profile.contacts(s.feet.phase());
        List<TrackStore.Contact> createdContacts = new ArrayList<>();
        boolean supported = false;
        for (FootProfile.Foot contact : feet) {
            double side = contact.side() * r.scale;
            double forward = contact.forward() * r.scale;
            // Rotates the profile offset by the yaw: at 0 degrees side 0.3 and forward 0.5 give x
            // + 0.3, z + 0.5. Each foot starts 0.15 above the position before the downward
            // raycast.
            class_243 foot = at.method_1031(
                    Math.cos(angle) * side - Math.sin(angle) * forward,
                    0.15,
                    Math.sin(angle) * side + Math.cos(angle) * forward);
            TrackStore.Contact imprint = leaveFoot(entity, level, contact, r.scale, yaw, foot);
            if (imprint == null) {
                continue;
            }
            supported = true;
            // A foot that overlaps a recent imprint still counts as support but is not stored
            // twice.
            if (!s.feet.overlapsRecent(imprint)) {
                createdContacts.add(imprint);
            }
        }
        s.continuity = at;
        // With no supported foot the step is dropped and the trail restarts here.
        if (!supported) {
            restart(s, source, at, tick);
            return;
        }
        List<Footfalls.Committed> committed = s.feet.footfall(
                tick, at.field_1352, at.field_1351, at.field_1350, travelYaw, createdContacts, gait, light);
        for (Footfalls.Committed step : committed) {
            commit(s, source, step, rules);
        }
        // A landing is committed at once instead of waiting in the buffer.
        if (gait == Track.Gait.LANDING) {
            commit(s, source, s.feet.flush(tick), rules);
        }
    }

    private static void commit(Source s, UUID source, Footfalls.Committed step,
            TrackRules rules) {
        // Steps with no contacts are skipped, so a flush of an empty buffer writes nothing.
        if (step == null || step.contacts().isEmpty()) {
            return;
        }
        STORE.addStep(source, s.dimension, s.type, step.x(), step.y(), step.z(), step.travelYaw(),
                s.kind, step.contacts(), step.born(), rules, step.gait(), step.light());
    }

    /**
     * Closes the trail in the store but keeps the Source, re-anchoring its buffer so the next
     * stride starts at the given point and clearing the speed seed and run latch.
     */
    private static void restart(Source s, UUID source, class_243 at, long tick) {
        commit(s, source, s.feet.flush(tick), SelmetraPlatform.get().rules());
        STORE.breakTrail(source);
        s.feet.anchor(at.field_1352, at.field_1350);
        s.continuity = at;
        s.speedSeeded = false;
        s.runningDecision = false;
    }

    /**
     * Removing the Source means the entity's next grounded sample starts over with a new anchor.
     */
    private static void breakTrail(class_1309 entity) {
        Source s = SOURCES.remove(entity.method_5667());
        if (s != null) {
            commit(s, entity.method_5667(), s.feet.flush(tick), SelmetraPlatform.get().rules());
        }
        STORE.breakTrail(entity.method_5667());
    }

    /**
     * Commits the steps still pending for an entity without breaking its
     * trail.
     */
    static void flush(class_1309 entity, long tick) {
        Source s = SOURCES.get(entity.method_5667());
        if (s != null) {
            commit(s, entity.method_5667(), s.feet.flush(tick), SelmetraPlatform.get().rules());
        }
    }

    /**
     * Stride walks the route with probes half the entity's width apart, each needing the same
     * support a foot would.
     */
    private static boolean continuousGround(class_1309 entity, class_3218 level,
            class_243 from, class_243 to) {
        return Stride.continuousRoute(
                from.field_1352, from.field_1351, from.field_1350, to.field_1352, to.field_1351, to.field_1350,
                entity.method_17681() / 2.0F,
                (x, y, z) -> support(entity, level, new class_243(x, y + 0.15, z)) != null);
    }

    private static class_3965 support(
            class_1309 entity, class_3218 level, class_243 foot) {
        // Both the foot block and the block 0.8 below must be loaded, so no raycast reaches
        // unloaded chunks.
        if (!level.method_22340(class_2338.method_49638(foot))
                || !level.method_22340(class_2338.method_49638(foot.method_1031(0.0, -0.8, 0.0)))) {
            return null;
        }
        class_3965 hit = level.method_17742(
                new class_3959(
                        foot, foot.method_1031(0.0, -0.8, 0.0),
                        class_3959.class_3960.field_17558,
                        class_3959.class_242.field_1348, entity));
        // Only a block hit on its upward face supports a foot; a foot at y 64.15 searches down to
        // 63.35.
        if (hit.method_17783() != class_239.class_240.field_1332
                || hit.method_17780() != class_2350.field_11036) {
            return null;
        }
        class_2338 surface = hit.method_17777();
        // If the block above the hit is class_2246.field_10477, that block is the surface whose
        // rules and fluid state are checked.
        if (level.method_8320(surface.method_10084()).method_27852(class_2246.field_10477)) {
            surface = surface.method_10084();
        }
        if (!SurfaceRules.allows(level.method_8320(surface))
                || !level.method_8316(surface.method_10084()).method_15769()) {
            return null;
        }
        return hit;
    }

    /** Places one foot on the supporting surface below it, or null without support. */
    private static TrackStore.Contact leaveFoot(
            class_1309 entity,
            class_3218 level,
            FootProfile.Foot contact,
            float scale,
            float yaw,
            class_243 foot) {
        class_3965 hit = support(entity, level, foot);
        if (hit == null) {
            return null;
        }
        // support returns only the hit, so the same surface lift is repeated here to pick the
        // block state the foot rests on.
        class_2338 surface = hit.method_17777();
        if (level.method_8320(surface.method_10084()).method_27852(class_2246.field_10477)) {
            surface = surface.method_10084();
        }
        class_2680 state = level.method_8320(surface);
        class_243 at = hit.method_17784();
        class_265 visual =
                state.method_26218(level, surface);
        // The imprint sits on the top of the block's shape: a shape topping out at 0.5 in block 64
        // gives 64.5, stored as 64.512; an empty shape falls back to the hit Y.
        double top = visual.method_1110() ? at.field_1351
                : surface.method_10264() + visual.method_1105(class_2350.class_2351.field_11052);
        return new TrackStore.Contact(at.field_1352, top + 0.012, at.field_1350, yaw,
                contact.width() * scale, contact.length() * scale,
                contact.shape(), contact.left());
    }

    /** Drops every track and source of a level that is unloaded. */
    public static void unload(class_3218 level) {
        // Tracks and Sources of the level are dropped without flushing, so steps still pending for
        // it are lost.
        String dim = level.method_27983().method_29177().toString();
        STORE.removeIf(t -> t.dimension().equals(dim));
        SOURCES.entrySet().removeIf(e -> e.getValue().dimension.equals(dim));
    }

    public static TrackStore store() {
        return STORE;
    }

    /** The tick counter SELMETRA measures ages in. */
    public static long currentTick() {
        return tick;
    }

    private static long tick;

    private static final Map<UUID, Source> SOURCES = new HashMap<>();

    /** The server settings last broadcast to the players. */
    private static final PolicyBroadcast<ServerSettings> SETTINGS =
            new PolicyBroadcast<>();

    /** The settings last sent to the players. */
    static ServerSettings sentSettings() {
        return SETTINGS.sent();
    }

    /** Sends a joining player the server settings of the moment. */
    public static void playerJoined(class_3222 player) {
        // A joiner gets the settings through forJoiner, which is given SurfaceRules::settings to
        // fetch them.
        sendSettings(player, SETTINGS.forJoiner(SurfaceRules::settings));
    }

    private static void sendSettings(
            class_3222 player,
            ServerSettings settings) {
        // A failed send is logged so that one player does not stop the others or the tick.
        try {
            TrackPayload.sendSettingsTo(player, settings);
        } catch (RuntimeException failed) {
            LOG.warn("Could not send the server settings to {}",
                    player.method_7334().getName(), failed);
        }
    }

    public static void tick(MinecraftServer server) {
        tick++;
        TrackRules rules = SelmetraPlatform.get().rules();
        ServerSettings settings = SurfaceRules.settings();
        // Every player is sent the settings whenever they differ from the last broadcast, before
        // any tracks of this tick.
        if (SETTINGS.changed(settings)) {
            for (class_3222 player : server.method_3760().method_14571()) {
                sendSettings(player, settings);
            }
        }
        // Runs on ticks 20, 40, 60 and so on.
        if (tick % 20 == 0) {
            // Once a second: drop tracks whose surface no longer carries them,
            // and let rain wash away the ones under open sky.
            SurfacePolicy surfaces = settings.policy();
            STORE.removeIf(t -> {
                class_3218 level = server.method_3847(
                        class_5321.method_29179(
                                class_7924.field_41223,
                                class_2960.method_60654(t.dimension())));
                // Tracks of a dimension the server no longer has are dropped.
                if (level == null) {
                    return true;
                }
                // Probes just below the stored height: a track at 65.012 on a full block at 64
                // probes 64.972, inside block 64.
                class_2338 pos = class_2338.method_49637(
                        t.x(), t.y() - 0.04, t.z());
                if (!level.method_22340(pos)) {
                    return false; // absence of knowledge proves nothing
                }
                class_2680 state = level.method_8320(pos);
                class_265 shape = state.method_26218(level, pos);
                // A track stays only while its block is allowed, has a shape, has no fluid above
                // and its top still matches: 64 + 1.0 + 0.012 - 65.012 is 0 and stays, but a top
                // of 0.5 gives -0.5 and is removed.
                return !SurfaceRules.allows(state, surfaces)
                        || shape.method_1110()
                        || !level.method_8316(pos.method_10084()).method_15769()
                        || Math.abs(pos.method_10264() + shape.method_1105(class_2350.class_2351.field_11052)
                                + 0.012 - t.y()) > 0.03;
            });
            STORE.age(tick, rules, t -> {
                class_3218 level = server.method_3847(
                        class_5321.method_29179(
                                class_7924.field_41223,
                                class_2960.method_60654(t.dimension())));
                // The washing predicate passes only when the level passes method_8419 and the spot
                // above the track is loaded, passes method_8311 and its biome's precipitation
                // value there is not field_9384.
                if (level == null || !level.method_8419()) {
                    return false;
                }
                class_2338 pos = class_2338.method_49637(
                        t.x(), t.y() + 0.1, t.z());
                return level.method_22340(pos) && level.method_8311(pos)
                        && level.method_23753(pos).comp_349().method_48162(pos)
                        != class_1959.class_1963.field_9384;
            });
            // Sweeps run only every 20 ticks: a Source last seen at tick 100 survives the sweep at
            // 140, since 40 is not over 40, and is dropped at 160 after its pending steps are
            // committed.
            SOURCES.entrySet().removeIf(e -> {
                if (tick - e.getValue().seen <= 40) {
                    return false;
                }
                commit(e.getValue(), e.getKey(), e.getValue().feet.flush(tick),
                        rules);
                STORE.breakTrail(e.getKey());
                return true;
            });
        }
        // Caps and sends run on ticks 5, 10, 15 and so on.
        if (tick % 5 != 0) { // one in five
            return;
        }
        STORE.enforceCaps(rules);

        for (class_3222 player : server.method_3760().method_14571()) {
            // Whether the tracker is worn decides both how many tracks the player gets and which
            // are visible.
            boolean worn = TrackerEquipment.wornBy(player);
            double range = rules.range();
            String dimension = player.method_37908().method_27983().method_29177().toString();
            List<Track> visible = snapshot(dimension,
                    player.method_23317(), player.method_23318(), player.method_23321(), rules, worn);
            try {
                TrackPayload.sendTo(player, new TrackPayload(
                        dimension, rules.mode(), worn, range, tick,
                        rules.unaidedClearTicks(), rules.unaidedVisibleTicks(), visible));
            } catch (RuntimeException failed) {
                // A failed send must not stop the server tick; the next round sends again.
                LOG.warn("Could not send tracks to {}", player.method_7334().getName(), failed);
            }
        }
    }

    /**
     * The tracks a reader at the given place can see: none if the rules
     * forbid reading, a smaller set when the tracker is not worn.
     */
    public static List<Track> snapshot(
            String dimension, double x, double y, double z, TrackRules rules, boolean wearing) {
        // If the rules deny reading, the list is empty, whether the tracker is worn or not.
        if (!rules.canRead(wearing)) {
            return List.of();
        }
        // Unaided readers get at most UNAIDED_TRACKS, and only tracks that pass the age bound
        // unaidedMinBorn computes from the current tick.
        return wearing
                ? STORE.nearby(dimension, x, y, z, rules.range(), TrackPayload.MAX_TRACKS)
                : STORE.nearby(dimension, x, y, z, rules.range(), TrackPayload.UNAIDED_TRACKS, rules.unaidedMinBorn(tick));
    }

    /**
     * Also resets the tick counter to 0 and clears what SETTINGS has already sent.
     */
    public static void reset() {
        STORE.clear();
        SOURCES.clear();
        tick = 0;
        SETTINGS.reset();
    }

    /** Optional hook told about entity ticks and samples. */
    volatile static Observer observer;

    /** Sees every living entity ticked and every one sampled. */
    interface Observer {
        /**
         * Called for every living entity on a server level before any filtering.
         */
        void ticked(class_1309 entity);

        /**
         * Called once an entity has passed every filter and reached sample, before its type
         * exclusion and profile override are checked.
         */
        void sample(class_1309 entity);
    }
}
