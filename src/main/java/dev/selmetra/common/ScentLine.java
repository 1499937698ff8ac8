package dev.selmetra.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.ToDoubleFunction;

/**
 * Geometry of the scent line drawn from a trail step to the next one, or ahead of it when
 * there is no linked step, and of the drifting specks that render it.
 */
public final class ScentLine {
    /** Age in ticks after which a step no longer gives off scent. */
    public static final int FRESH_TICKS = 20 * 60;
    /** Largest default hump height of a line. */
    public static final double RISE = 0.3;
    /** Length of the line drawn ahead of a step that has no linked next step. */
    public static final double REACH = 2.0;
    /**
     * Height the line floats above the straight run between its ends, before any hump is added.
     */
    public static final double LIFT = 0.055;
    /**
     * Horizontal reach of a link. It is compared squared in withinLink, so a next step exactly 8
     * blocks away still counts.
     */
    public static final double LINK_RANGE = 8.0;
    public static final double SPECKS_PER_BLOCK = 5.0;
    /**
     * Fraction of the line a speck crosses per second, before its random 0.8 to 1.2 scaling. At a
     * factor of 1.0, one pass takes 1.6 seconds.
     */
    public static final double SPEED = 0.625;
    public static final int MIN_SPECKS = 4;
    public static final double SMALL = 1.0 / 32.0;
    /**
     * SMALL and LARGE are half sizes of a speck; about 30% of specks get LARGE.
     */
    public static final double LARGE = 3.0 / 64.0;
    /**
     * WANDER is the sideways sway and BOB the vertical bob. Both are scaled by sin(πu), so they
     * vanish at the ends.
     */
    public static final double WANDER = 0.04;
    public static final double BOB = 0.025;

    /** Sampling step near the ends of a line. */
    public static final double FINE = 1.0 / 16.0;
    /** Sampling step over the middle of a long line. */
    public static final double COARSE = 0.25;
    /** Distance from either end that is sampled finely; also the depth searched below a line. */
    public static final double NEAR = 1.0;
    /** Gap kept between the specks and any solid span. */
    public static final double CLEARANCE = 0.02;

    public static final double STEP = 1.0 / 16.0;
    /**
     * Just over FINE, so a height change of exactly one sixteenth still counts as level.
     */
    private static final double STEP_SLACK = 0.062501;
    /** Run at each end of an arch before the inner samples begin. */
    public static final double LANDING = 0.25;
    /** Highest hump the arch search may settle on. */
    public static final double RISE_CAP = 1.5;
    /** Shortest unlinked line kept after cutting it at an obstruction. */
    public static final double MIN_DRIFT = 0.5;
    // Half-diagonal of the largest speck, so clearance covers its corners.
    public static final double SPECK = LARGE * Math.sqrt(2.0);
    /**
     * Sideways reach of a speck from the axis: its sway plus its half-diagonal.
     */
    public static final double SIDE = WANDER + SPECK;

    private ScentLine() {}

    /** One drawn step of a trail with its combined strength and wear. */
    public record Step(
        long step,
        double x,
        double y,
        double z,
        float travelYaw,
        long nextStep,
        double strength,
        double wear
    ) {}

    /** A line between two points with a hump of the given rise, topping out at {@code peak}. */
    public record Path(
        double x0,
        double y0,
        double z0,
        double x1,
        double y1,
        double z1,
        double rise,
        double peak,
        boolean linked
    ) {
        public double length() {
            return Math.hypot(x1 - x0, z1 - z0);
        }

        /**
         * Zero at both ends for any peak, so the hump never moves the endpoints.
         */
        public double hump(double u) {
            return rise * ScentLine.shape(peak, u);
        }

        public double[] at(double u) {
            return new double[] {
                x0 + (x1 - x0) * u,
                y0 + (y1 - y0) * u + LIFT + hump(u),
                z0 + (z1 - z0) * u
            };
        }

        /** Linked lines fade only partly toward their end; unlinked ones fade out fully. */
        public double fade(double u) {
            // Linked lines keep a third of their alpha at the end; unlinked ones reach zero.
            return linked ? 1.0 - 0.67 * u : 1.0 - u;
        }
    }

    /** Hump profile: 1 at {@code peak}, 0 at both ends, parabolic on each side. */
    static double shape(double peak, double u) {
        // Peak must lie strictly between 0 and 1, or one side divides by zero. With peak 0.5 and u
        // 0.25, d is -0.5 and the shape is 0.75.
        double d = u < peak ? (u - peak) / peak : (u - peak) / (1.0 - peak);
        return 1.0 - d * d;
    }

    /** A vertical extent of solid matter. */
    public record Span(double bottom, double top) {}

    /** Supplies the solid spans around a segment of a line. */
    @FunctionalInterface
    public interface Surface {
        List<Span> spans(double ax, double az, double bx, double bz, double width, double floor, double ceiling);
    }

    public record Speck(double x, double y, double z, double half, double alpha) {}

    /**
     * Falls linearly from the opacity, capped at 1, to zero at FRESH_TICKS; negative ages count as
     * zero. Opacity 0.8 at 600 ticks gives 0.4.
     */
    public static double strength(double opacity, double ageTicks) {
        if (ageTicks < FRESH_TICKS && opacity > 0.0) {
            return Math.min(1.0, opacity)
                * SelmetraMath.clamp(1.0 - Math.max(0.0, ageTicks) / FRESH_TICKS, 0.0, 1.0);
        }
        return 0.0;
    }

    public static boolean withinLink(double dx, double dz) {
        return dx * dx + dz * dz <= LINK_RANGE * LINK_RANGE;
    }

    /** The step linked after {@code from}, if it exists and lies within link range. */
    public static Step linked(Step from, Map<Long, Step> byStep) {
        // Zero marks a step with no successor.
        if (from.nextStep() == 0L) {
            return null;
        }
        Step mate = byStep.get(from.nextStep());
        return mate == null || !withinLink(mate.x() - from.x(), mate.z() - from.z()) ? null : mate;
    }

    /**
     * Groups tracks by step, anchoring each group on its lowest id; light tracks count half.
     * Groups with no strength are skipped.
     */
    public static List<Step> steps(Collection<Track> trail, ToDoubleFunction<Track> strength) {
        // TreeMap keeps the result in ascending step order.
        Map<Long, List<Track>> byStep = new TreeMap<>();
        for (Track t : trail) {
            byStep.computeIfAbsent(t.step(), k -> new ArrayList<>()).add(t);
        }
        List<Step> out = new ArrayList<>();
        for (List<Track> contacts : byStep.values()) {
            double s = 0.0;
            // Strength takes the strongest contact and wear the lowest, never above 1.
            double wear = 1.0;
            Track anchor = Lists.first(contacts);
            for (Track t : contacts) {
                wear = Math.min(wear, t.wear());
                s = Math.max(s, strength.applyAsDouble(t) * (t.light() ? 0.5 : 1.0));
                if (t.id() < anchor.id()) {
                    anchor = t;
                }
            }
            if (s > 0.0) {
                out.add(new Step(
                    anchor.step(),
                    anchor.x(),
                    anchor.y(),
                    anchor.z(),
                    anchor.travelYaw(),
                    anchor.nextStep(),
                    s,
                    wear
                ));
            }
        }
        return out;
    }

    /** The line to the next step, or a line ahead along the travel direction without one. */
    public static Path path(Step from, Step to) {
        boolean linked = to != null;
        double ex;
        double ey;
        double ez;
        if (linked) {
            ex = to.x();
            ey = to.y();
            ez = to.z();
        } else {
            // Yaw 0 points toward +z and yaw 90 toward -x. A yaw of 90 puts the end REACH blocks
            // along -x.
            double yaw = Math.toRadians(from.travelYaw());
            ex = from.x() - Math.sin(yaw) * REACH;
            ey = from.y();
            ez = from.z() + Math.cos(yaw) * REACH;
        }
        double length = Math.hypot(ex - from.x(), ez - from.z());
        // Steps sharing a column give no direction, so no line is made.
        if (length < 1.0e-3) {
            return null;
        }
        // The default hump is 0.4 of the length, up to RISE. A 0.5 block line rises 0.2, and any
        // line from 0.75 blocks rises 0.3. The peak starts centred.
        return new Path(
            from.x(),
            from.y(),
            from.z(),
            ex,
            ey,
            ez,
            Math.min(RISE, 0.4 * length),
            0.5,
            linked
        );
    }

    /**
     * Fits the line around solid matter: linked lines are arched over it, unlinked ones are
     * cut short before it. Returns null when no fit exists.
     */
    public static Path clear(Path path, Surface surface) {
        if (path == null) {
            return null;
        }
        return path.linked() ? arch(path, surface) : cut(path, surface);
    }

    /**
     * 37 candidates from 0.05 to 0.95 in steps of 0.025, so shape never divides by zero.
     */
    private static final double[] PEAKS = new double[37];

    // Candidate peak positions tried by the arch search.
    static {
        for (int i = 0; i < PEAKS.length; i++) {
            PEAKS[i] = 0.05 + 0.025 * i;
        }
    }

    private static Path arch(Path p, Surface surface) {
        double length = p.length();
        // The landing is pulled in by the speck half-diagonal, to about 0.184 blocks from each
        // end.
        double landing = LANDING - SPECK;
        double floor = Math.min(p.y0(), p.y1()) - NEAR;
        // The ceiling covers the highest a speck can reach under the largest allowed hump.
        double ceiling = Math.max(p.y0(), p.y1()) + LIFT + RISE_CAP + BOB + SPECK;

        // Sample finely near both ends and coarsely over the middle.
        List<Double> at = new ArrayList<>();
        at.add(0.0);
        // Lines no longer than two landings are checked as a single segment.
        if (length > 2.0 * landing) {
            // The epsilon keeps the loop from adding a sample that coincides with the final
            // landing sample.
            for (double d = landing; d < length - landing - 1.0e-9;
                d += d < NEAR || length - d <= NEAR ? FINE : COARSE) {
                at.add(d);
            }
            at.add(length - landing);
        }
        at.add(length);
        int n = at.size() - 1;
        // A single-segment line with a height change beyond a step cannot be arched.
        if (n == 1 && Math.abs(p.y1() - p.y0()) > STEP_SLACK) {
            return null;
        }

        double[] u = new double[n + 1];
        for (int k = 0; k <= n; k++) {
            u[k] = at.get(k) / length;
        }
        List<List<Span>> spans = new ArrayList<>(n);
        for (int k = 0; k < n; k++) {
            List<Span> found = spans(p, surface, u[k], u[k + 1], floor, ceiling);
            if (found == null) {
                return null;
            }
            spans.add(found);
        }
        Arch arch = new Arch(p, u, spans);
        // A cheap rejection that does not depend on the peak, made before the peak search.
        if (arch.hopeless()) {
            return null;
        }

        double best = arch.rise(p.peak(), p.rise(), RISE_CAP);
        double peak = p.peak();
        // Nothing needed raising: keep the line as it was.
        if (best == p.rise()) {
            return p;
        }
        // Try other peak positions, preferring the lowest rise and then the most central peak.
        for (double candidate : PEAKS) {
            if (candidate == p.peak()) {
                continue;
            }
            // Once a rise is found it becomes the limit, so candidates needing more give up early.
            double rise = arch.rise(candidate, p.rise(), Double.isNaN(best) ? RISE_CAP : best);
            if (Double.isNaN(rise)) {
                continue;
            }
            // A NaN best means nothing has fitted yet, so the first fitting candidate wins.
            if (Double.isNaN(best)
                || rise < best
                || rise == best && Math.abs(candidate - 0.5) < Math.abs(peak - 0.5)) {
                best = rise;
                peak = candidate;
            }
        }
        if (Double.isNaN(best)) {
            return null;
        }
        return new Path(p.x0(), p.y0(), p.z0(), p.x1(), p.y1(), p.z1(), best, peak, true);
    }

    /**
     * The spans of each segment flattened into arrays sorted by bottom, with a running top,
     * so the rise search can query them repeatedly without allocating.
     */
    private static final class Arch {
        private final Path p;
        private final double[] u;
        private final double[] bob;
        private final double[] lowA;
        private final double[] lowB;
        private final int[] from;
        private final double[] bottom;
        private final double[] top;
        private final boolean steep;

        Arch(Path p, double[] u, List<List<Span>> spans) {
            this.p = p;
            this.u = u;
            int n = spans.size();
            bob = new double[n];
            lowA = new double[n];
            lowB = new double[n];
            // Prefix offsets: the spans of segment k occupy from[k] up to from[k+1]-1 in bottom
            // and top.
            from = new int[n + 1];
            for (int k = 0; k < n; k++) {
                from[k + 1] = from[k] + spans.get(k).size();
            }
            bottom = new double[from[n]];
            top = new double[from[n]];
            steep = Math.abs(p.y1() - p.y0()) > STEP_SLACK;
            for (int k = 0; k < n; k++) {
                double a = u[k];
                double b = u[k + 1];
                bob[k] = BOB * maxSin(a, b);
                // Allowance for the bob curve dipping between the two sample points.
                double slack = 0.24674011002723395 * (b - a) * (b - a) / 8.0;
                lowA[k] = low(a, slack);
                lowB[k] = low(b, slack);
                ArrayList<Span> sorted = new ArrayList<>(spans.get(k));
                sorted.sort(Comparator.comparingDouble(Span::bottom));
                // top holds a running maximum, so reached() needs only the last span starting
                // below its limit.
                double highest = Double.NEGATIVE_INFINITY;
                for (int i = 0; i < sorted.size(); i++) {
                    highest = Math.max(highest, sorted.get(i).top());
                    bottom[from[k] + i] = sorted.get(i).bottom();
                    top[from[k] + i] = highest;
                }
            }
        }

        private double low(double v, double slack) {
            // Bottom of a speck at v with no hump: the line height plus LIFT, less the bob, the
            // half-diagonal and the sag allowance.
            return p.y0() + (p.y1() - p.y0()) * v + LIFT - BOB * Math.sin(Math.PI * v) - SPECK - slack;
        }

        /** Highest top among the segment's spans starting below {@code under}, or NaN if none. */
        private double reached(int k, double under) {
            int i = from[k];
            // Bottoms are sorted, so the scan stops at the first span starting at or above under.
            while (i < from[k + 1] && bottom[i] < under) {
                i++;
            }
            return i == from[k] ? Double.NaN : top[i - 1];
        }

        /** Ground level at the start or end of the line. */
        private double level(int k) {
            return k == 0 ? p.y0() : p.y1();
        }

        /** True when some obstruction cannot be cleared by any hump within the rise cap. */
        boolean hopeless() {
            // Uses a zero hump and ignores shape, which is at most 1, so each test is a lower
            // bound on the rise any peak would need.
            int last = bob.length - 1;
            double slope = p.y1() - p.y0();
            for (int k = 0; k <= last; k++) {
                double a = u[k];
                double b = u[k + 1];
                double clear = Math.max(p.y0() + slope * a + LIFT, p.y0() + slope * b + LIFT) + bob[k] + SPECK + CLEARANCE;
                double top = reached(k, clear);
                if (Double.isNaN(top)) {
                    continue;
                }
                if (k == 0 || k == last) {
                    // The hump is zero at the ends, so an end obstruction more than FINE above
                    // that end's ground can never be cleared.
                    if (top > level(k) + FINE) {
                        return true;
                    }
                    if (steep && top + CLEARANCE - (k == 0 ? lowB[k] : lowA[k]) > RISE_CAP) {
                        return true;
                    }
                } else if (Math.max(top + CLEARANCE - lowA[k], top + CLEARANCE - lowB[k]) > RISE_CAP) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Smallest rise from {@code start} up that clears every segment for the given peak,
         * repeated until no segment asks for more; NaN if it exceeds {@code limit} or an end
         * is blocked.
         */
        double rise(double peak, double start, double limit) {
            double rise = start;
            int last = bob.length - 1;
            // Raising the rise lifts the line into spans it did not reach before, so passes repeat
            // until one changes nothing.
            for (boolean changed = true; changed; ) {
                changed = false;
                for (int k = 0; k <= last; k++) {
                    // Counts every segment test, across all calls.
                    checks++;
                    double a = u[k];
                    double b = u[k + 1];
                    double clear = highest(p, peak, rise, a, b) + bob[k] + SPECK + CLEARANCE;
                    double top = reached(k, clear);
                    if (Double.isNaN(top)) {
                        continue;
                    }
                    if (k == 0 || k == last) {
                        if (top > level(k) + FINE) {
                            return Double.NaN;
                        }
                        // End segments only need raising when the line is steep.
                        if (!steep) {
                            continue;
                        }
                        double waterline = k == 0 ? lowB[k] : lowA[k];
                        // shape is zero at the line's ends, so end segments divide by the shape at
                        // their inner sample. Inner segments have both samples strictly inside.
                        double end = (top + CLEARANCE - waterline) / shape(peak, k == 0 ? b : a);
                        if (end > rise) {
                            rise = end;
                            changed = true;
                        }
                        // Written negated so that a NaN rise also fails.
                        if (!(rise <= limit)) {
                            return Double.NaN;
                        }
                        continue;
                    }
                    double fix = Math.max((top + CLEARANCE - lowA[k]) / shape(peak, a),
                        (top + CLEARANCE - lowB[k]) / shape(peak, b));
                    if (fix > rise) {
                        rise = fix;
                        changed = true;
                    }
                    if (!(rise <= limit)) {
                        return Double.NaN;
                    }
                }
            }
            return rise;
        }
    }

    /** The highest point of the line between the parameters {@code a} and {@code b}. */
    private static double highest(Path p, double peak, double rise, double a, double b) {
        double slope = p.y1() - p.y0();
        // The maximum over [a, b] lies at an endpoint, at the peak, or where a parabola side
        // levels out. On the left that is v = peak + slope·peak²/(2·rise); on the right, v = peak
        // + slope·(1-peak)²/(2·rise).
        double best = Math.max(height(p, slope, peak, rise, a), height(p, slope, peak, rise, b));
        best = heightIfWithin(best, p, slope, peak, rise, a, b, peak);
        best = heightIfWithin(best, p, slope, peak, rise, a, b,
            peak + slope * peak * peak / (2.0 * rise));
        return heightIfWithin(best, p, slope, peak, rise, a, b,
            peak + slope * (1.0 - peak) * (1.0 - peak) / (2.0 * rise));
    }

    private static double heightIfWithin(double best, Path p, double slope, double peak, double rise, double a, double b,
                                         double v) {
        // A zero rise makes v infinite or NaN, which fails this range test.
        return v >= a && v <= b ? Math.max(best, height(p, slope, peak, rise, v)) : best;
    }

    private static double height(Path p, double slope, double peak, double rise, double v) {
        return p.y0() + slope * v + LIFT + rise * shape(peak, v);
    }

    private static double maxSin(double a, double b) {
        // Largest sin(πv) on [a, b] inside [0, 1]: 1 if the interval contains 0.5, otherwise the
        // value at the endpoint nearer it.
        return a <= 0.5 && b >= 0.5 ? 1.0 : Math.max(Math.sin(Math.PI * a), Math.sin(Math.PI * b));
    }

    /** Number of segment checks made by the arch search. */
    static long checks;

    /**
     * Shortens an unlinked line to end before the first obstruction; null when what remains
     * would be shorter than {@link #MIN_DRIFT}.
     */
    private static Path cut(Path p, Surface surface) {
        for (;;) {
            double length = p.length();
            // Segments are at most FINE long; the epsilon stops an exact multiple from adding one.
            // A 2 block line gets 32.
            int n = Math.max(1, (int) Math.ceil(length / FINE - 1.0e-9));
            double floor = p.y0() - NEAR;
            // Lines built by path() without a link are level, so floor and ceiling follow y0.
            double ceiling = p.y0() + LIFT + p.rise() + BOB + SPECK;

            int k = 0;
            cut: for (; k < n; k++) {
                double a = (double) k / n;
                double b = (double) (k + 1) / n;
                List<Span> found = spans(p, surface, a, b, floor, ceiling);
                if (found == null) {
                    return null;
                }
                double under = highest(p, p.peak(), p.rise(), a, b) + BOB * maxSin(a, b) + SPECK + CLEARANCE;
                for (Span s : found) {
                    // Ground raised no more than FINE above the start is not an obstruction.
                    if (s.bottom() < under && s.top() > p.y0() + FINE) {
                        break cut;
                    }
                }
            }
            if (k == n) {
                return p;
            }
            // The line ends at the start of the blocked segment; a blocked first segment leaves
            // zero length and gives null.
            double u = (double) k / n;
            double cut = length * u;
            if (cut < MIN_DRIFT) {
                return null;
            }
            // The shorter line gets a smaller hump, so it is checked again until it passes or
            // falls under MIN_DRIFT.
            p = new Path(
                p.x0(),
                p.y0(),
                p.z0(),
                p.x0() + (p.x1() - p.x0()) * u,
                p.y1(),
                p.z0() + (p.z1() - p.z0()) * u,
                Math.min(RISE, 0.4 * cut),
                0.5,
                false
            );
        }
    }

    /** The solid spans along the part of the line between the parameters {@code a} and {@code b}. */
    private static List<Span> spans(Path p, Surface surface, double a, double b, double floor, double ceiling) {
        double dx = p.x1() - p.x0();
        double dz = p.z1() - p.z0();
        // Width follows the sideways sway, which grows with sin(πu), plus the speck half-diagonal.
        return surface.spans(
            p.x0() + dx * a,
            p.z0() + dz * a,
            p.x0() + dx * b,
            p.z0() + dz * b,
            WANDER * maxSin(a, b) + SPECK,
            floor,
            ceiling
        );
    }

    public static List<Speck> specks(Path path, long seed, double seconds, double strength) {
        if (path == null || !(strength > 0.0)) {
            return List.of();
        }
        double length = path.length();
        // At least MIN_SPECKS; a 2 block line gets 10.
        int count = Math.max(MIN_SPECKS, (int) Math.round(length * SPECKS_PER_BLOCK));
        // Horizontal unit normal to the line. path() never builds a line under 1e-3 long.
        double sideX = -(path.z1() - path.z0()) / length;
        double sideZ = (path.x1() - path.x0()) / length;
        List<Speck> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            long h = mix(seed * 0x9E3779B97F4A7C15L + i);
            // Four 13-bit slices of the hash give separate values in [0, 1).
            double r1 = unit(h);
            double r2 = unit(h >>> 13);
            double r3 = unit(h >>> 26);
            double r4 = unit(h >>> 39);
            // The phase wraps, so each speck loops along the line at its own speed and offset.
            double u = frac(seconds * SPEED * (0.8 + 0.4 * r1) + r2);
            double shape = Math.sin(Math.PI * u);
            double sway = shape * WANDER * Math.sin(2.0 * Math.PI * (seconds * (0.6 + 0.8 * r3) + r4));
            double depth = BOB * shape * Math.sin(2.0 * Math.PI * (seconds * (0.9 + 0.6 * r4) + r1));
            double[] p = path.at(u);
            double flicker = 0.7 + 0.3 * Math.sin(2.0 * Math.PI * (seconds * (2.0 + 3.0 * r3) + r2));
            // Fade in and out near both ends of the line.
            double swell = Math.min(1.0, u / 0.12) * Math.min(1.0, (1.0 - u) / 0.12);
            double alpha = strength * path.fade(u) * flicker * swell;
            // swell is zero at both ends, and fade is zero at the end of unlinked lines. Such
            // specks are dropped. At u = 0.06, swell is 0.5.
            if (alpha <= 0.0) {
                continue;
            }
            out.add(new Speck(
                p[0] + sideX * sway,
                p[1] + depth,
                p[2] + sideZ * sway,
                r4 < 0.3 ? LARGE : SMALL,
                alpha
            ));
        }
        return out;
    }

    private static double frac(double v) {
        return v - Math.floor(v);
    }

    private static double unit(long h) {
        // Low 13 bits over 8192, so results run from 0 up to 8191/8192.
        return (h & 0x1FFFL) / 8192.0;
    }

    /**
     * SplitMix64 finaliser; the golden-ratio multiplier in specks() spreads seeds before it.
     */
    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
