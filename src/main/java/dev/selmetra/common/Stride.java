/*
 * Derives pace lengths from body size, classifies steps as running or landing, and checks whether
 * a straight move stays on ground reported by a caller-supplied Ground. walkPace feeds runPace and
 * lightPace. rest tries supportProbes offsets nearest-first to find supported footing, and
 * continuousRoute resolves both ends with rest before sampling the points between them.
 */
package dev.selmetra.common;

import java.util.Arrays;
import java.util.Comparator;

/** Locomotion model and bounded move-to-move support route. */
public final class Stride {
    /** Pace scales with the body's larger dimension. */
    public static final double PACE_PER_BODY = 0.45;
    public static final double RUN_FACTOR = 1.6;
    public static final double LIGHT_FACTOR = 0.7;
    public static final double MAX_PACE = 4.0;
    public static final double PACE_MARGIN = 0.05;
    public static final double GROUND_SPEED = 2.16;
    public static final double RUN_THRESHOLD = 1.35;
    public static final double RUN_LAPSE = 1.2;
    public static final double MOUNT_RUN = 0.75;
    public static final double MOUNT_LAPSE = 0.65;
    public static final int MIN_STEP_TICKS = 6;
    public static final int IDLE_COMMIT_TICKS = 10;
    public static final int MAX_CONTACTS = 16;
    public static final double LANDING_DROP = 2.0;
    public static final double LINK_HORIZONTAL = 8.0;
    public static final double MAX_TICK_MOVE = 4.0;
    public static final double FINAL_TICK_FALL_CAP = 4.0;
    public static final int MAX_AIR_TICKS = 100;
    public static final int ROUTE_SAMPLES_PER_BLOCK = 4;
    public static final double SUPPORT_INSET = 0.001;

    @FunctionalInterface
    public interface Ground {
        boolean supports(double x, double y, double z);
    }

    private Stride() {}

    public static double walkPace(double height, double width, double strideScale, double largestFoot) {
        // Example: height 2, width 0.6, scale 1 and foot 0.5 give natural 0.9 over minimum 0.55,
        // so 0.9. The lower bound passed is min(minimum, MAX_PACE), so it never exceeds the upper
        // bound even for a very large foot.
        double natural = PACE_PER_BODY * Math.max(height, width) * strideScale;
        double minimum = largestFoot + PACE_MARGIN;
        return SelmetraMath.clamp(Math.max(natural, minimum), Math.min(minimum, MAX_PACE), MAX_PACE);
    }

    public static double runPace(double walkPace) {
        return Math.min(MAX_PACE, walkPace * RUN_FACTOR);
    }

    public static double lightPace(double walkPace, double largestFoot) {
        // The result never exceeds walkPace; walk 0.9 and foot 0.5 give 0.63, which is above the
        // 0.55 floor and is kept.
        return Math.min(walkPace, Math.max(walkPace * LIGHT_FACTOR, largestFoot + PACE_MARGIN));
    }

    public static double expectedWalkSpeed(double attribute, boolean playerControlled) {
        // Ridden movement scales with the attribute and other movement with its square, so
        // attribute 0.25 gives 0.54 ridden and 0.135 otherwise.
        return GROUND_SPEED * (playerControlled ? attribute : attribute * attribute);
    }

    /**
     * Players and sprint-capable ridden mounts report their sprint flag; others compare
     * speed against the expected walking speed, with a lower gate once already running.
     */
    public static boolean running(boolean player, boolean sprinting,
            boolean playerControlled, boolean riderCanSprint, double speed,
            double attribute, boolean alreadyRunning) {
        if (player || (playerControlled && riderCanSprint)) return sprinting;
        double expected = expectedWalkSpeed(attribute, playerControlled);
        // Without this check, a gate of zero would count every speed as running, even standing
        // still.
        if (expected <= 0.0) return false;
        // The lower gate once running gives hysteresis: with expected 0.135, an unridden mover
        // starts running at 0.18225 and stops only below 0.162.
        double gate = playerControlled
            ? (alreadyRunning ? MOUNT_LAPSE : MOUNT_RUN)
            : (alreadyRunning ? RUN_LAPSE : RUN_THRESHOLD);
        return speed >= gate * expected;
    }

    /** Exponential smoothing weighting the previous value at three quarters. */
    public static double smooth(double previous, double current, boolean initialized) {
        // When not initialized, the current value is returned, so the first sample is not averaged
        // with a meaningless previous value.
        return initialized ? 0.75 * previous + 0.25 * current : current;
    }

    public static boolean landing(double apex, double y, double fallDistance,
            double previousY, double horizontal, double tickMove, boolean continuous) {
        if (!continuous || horizontal > LINK_HORIZONTAL
                || tickMove > MAX_TICK_MOVE || fallDistance <= 0.0) return false;
        // Adds this tick's own drop, never negative and capped at 4. Example: apex 70, y 68,
        // fallDistance 1.5 and previousY 68.6 give 2.1 fallen and a 2.0 drop, both past 1.999.
        double finalFall = Math.min(FINAL_TICK_FALL_CAP, Math.max(0.0, previousY - y));
        return apex - y >= LANDING_DROP - 0.001
            && fallDistance + finalFall >= LANDING_DROP - 0.001;
    }

    public static boolean linksAcrossAir(int airTicks, double horizontal, double tickMove,
            boolean continuous, boolean disqualified) {
        return continuous && !disqualified
            && airTicks <= MAX_AIR_TICKS
            && horizontal <= LINK_HORIZONTAL
            && tickMove <= MAX_TICK_MOVE;
    }

    public static double[][] supportProbes(double halfWidth) {
        // A half width of 0.3 gives reach 0.299 and a 25-point grid; a width within the inset
        // leaves only the centre.
        double reach = Math.max(0.0, halfWidth - SUPPORT_INSET);
        if (reach <= 0.0) return new double[][]{{0.0, 0.0}};
        double[] stops = {0.0, -reach * 0.5, reach * 0.5, -reach, reach};
        double[][] probes = new double[stops.length * stops.length][];
        int index = 0;
        for (double x : stops) for (double z : stops) probes[index++] = new double[]{x, z};
        // The centre comes first and the corners last; Arrays.sort on objects is stable, so equal
        // distances keep their grid order.
        Arrays.sort(probes, Comparator.comparingDouble(p -> p[0] * p[0] + p[1] * p[1]));
        return probes;
    }

    public static double[] rest(double x, double y, double z, double halfWidth,
            Ground terrain) {
        double[][] probes = supportProbes(halfWidth);
        long[] bad = new long[probes.length];
        int badCount = 0;
        probe:
        for (double[] probe : probes) {
            double probeX = x + probe[0];
            double probeZ = z + probe[1];
            // Floor x fills the high 32 bits and floor z the low 32; the mask keeps a negative z
            // out of the high bits.
            long column = ((long) Math.floor(probeX) << 32)
                | ((long) Math.floor(probeZ) & 0xffffffffL);
            // A column that already failed is skipped, so supports is asked at most once per
            // distinct column.
            for (int i = 0; i < badCount; i++) if (bad[i] == column) continue probe;
            // Returns the first supported probe with the original y; null means no probe column
            // had support.
            if (terrain.supports(probeX, y, probeZ))
                return new double[]{probeX, y, probeZ};
            bad[badCount++] = column;
        }
        return null;
    }

    /** Samples support along the straight line between the two rest points. */
    public static boolean continuousRoute(double x1, double y1, double z1, double x2,
            double y2, double z2, double halfWidth, Ground terrain) {
        double[] start = rest(x1, y1, z1, halfWidth, terrain);
        if (start == null) return false;
        double[] end = rest(x2, y2, z2, halfWidth, terrain);
        if (end == null) return false;
        double dx = end[0] - start[0], dy = end[1] - start[1], dz = end[2] - start[2];
        // Uses four samples per block and at least one: 2.5 blocks give 10 samples and check t =
        // 0.1 to 0.9. The endpoints were already confirmed by rest, and a zero-length route
        // returns true.
        int samples = Math.max(1, (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz)
            * ROUTE_SAMPLES_PER_BLOCK));
        for (int i = 1; i < samples; i++) {
            double t = i / (double) samples;
            if (!terrain.supports(start[0] + dx * t, start[1] + dy * t, start[2] + dz * t))
                return false;
        }
        return true;
    }
}
