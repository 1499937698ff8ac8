/*
 * Builds sole geometry for each track shape on a fixed 8x8 grid that spans -0.5..0.5 in x and z.
 * The static block records each shape's rectangular pads, then samples every cell centre against
 * them into an occupancy mask that all later queries read. From that mask, cells() derives wear
 * fade thresholds for each cell, cached per shape and seed variation. relief() cuts the sole into
 * lip-toned strips and merges equal tones into rectangles. clip() trims a convex face to an
 * axis-aligned rectangle and does not use the mask.
 */
package dev.selmetra.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable 8x8 sole meshes of the track shapes.
 */
public final class FootprintMesh {
    /**
     * Vertex in the sole plane; pads built here keep y at 0 and use x and z.
     */
    public record Point(double x, double y, double z) {
        /**
         * Linear interpolation where t = 0 gives this point and t = 1 gives b; y is interpolated
         * too.
         */
        public Point lerp(Point b, double t) {
            return new Point(x + (b.x - x) * t, y + (b.y - y) * t, z + (b.z - z) * t);
        }
    }

    /**
     * Per shape, the list of pads; each pad is four corners ordered min-x/min-z, max-x/min-z,
     * max-x/max-z, min-x/max-z, and the occupancy test relies on this order by reading corners 0
     * and 2 as the bounds.
     */
    private static final Map<Track.Shape, List<List<Point>>> SHAPES = new EnumMap<>(Track.Shape.class);
    /**
     * Indexed [z][x]; filled once in the static block and only read afterwards.
     */
    private static final Map<Track.Shape, boolean[][]> OCCUPIED = new EnumMap<>(Track.Shape.class);
    /**
     * Filled lazily by cells(shape, seed); it is a plain HashMap, so every access goes through the
     * synchronized cells method.
     */
    private static final Map<Erosion, List<Cell>> CELLS;

    static {
        // BOOT's three bands leave cell rows 2 and 5 empty: row 2's centre is at z = -0.1875, past
        // the first band, which ends at -0.25.
        put(Track.Shape.BOOT, grid(0, 0, 8, 2), grid(0, 3, 8, 5), grid(0, 6, 8, 8));
        put(Track.Shape.BLOCK, box(-0.5, -0.5, 0.5, 0.5));
        put(Track.Shape.HOOF, grid(1, 0, 3, 1), grid(0, 1, 3, 6), grid(1, 6, 3, 8),
                grid(5, 0, 7, 1), grid(5, 1, 8, 6), grid(5, 6, 7, 8));
        put(Track.Shape.SOLID_HOOF, box(-0.5, -0.5, 0.5, 0.5));
        put(Track.Shape.PAW, grid(1, 0, 7, 4), grid(0, 5, 2, 7), grid(3, 6, 5, 8), grid(6, 5, 8, 7));
        put(Track.Shape.CAT_PAW, box(-0.375, -0.5, 0.375, 0.125), box(-0.5, 0.25, -0.25, 0.5),
                box(-0.125, 0.25, 0.125, 0.5), box(0.25, 0.25, 0.5, 0.5));
        put(Track.Shape.BEAR_PAW, box(-0.5, -0.5, 0.5, 0.125), box(-0.5, 0.25, -0.25, 0.5),
                box(-0.125, 0.25, 0.125, 0.5), box(0.25, 0.25, 0.5, 0.5));
        put(Track.Shape.BIRD, box(-0.125, -0.5, 0.125, 0.5), box(-0.5, 0.125, -0.125, 0.375),
                box(0.125, 0.125, 0.5, 0.375));
        put(Track.Shape.WEBBED, box(-0.125, -0.5, 0.125, -0.125), box(-0.5, -0.125, 0.5, 0.5));
        put(Track.Shape.FLIPPER, box(-0.5, -0.5, 0.25, 0.5), box(0.25, -0.25, 0.5, 0.25));
        put(Track.Shape.RABBIT, box(-0.5, -0.5, 0.5, 0.5));
        put(Track.Shape.ROUND, box(-0.5, -0.5, 0.5, 0.5));
        put(Track.Shape.INSECT, box(-0.125, -0.5, 0.125, 0.5));
        put(Track.Shape.SLITHER, box(-0.375, -0.5, -0.125, -0.125), box(-0.375, -0.125, 0.375, 0.125),
                box(0.125, 0.125, 0.375, 0.5));
        // Every pad edge above is a multiple of 1/8, so it lies on a cell border and never on a
        // centre, and the strict comparisons mark a cell only when its centre is inside a pad.
        for (Track.Shape shape : Track.Shape.values()) {
            var occupied = new boolean[8][8];
            for (int z = 0; z < 8; z++) {
                for (int x = 0; x < 8; x++) {
                    double px = (x + 0.5) / 8.0 - 0.5;
                    double pz = (z + 0.5) / 8.0 - 0.5;
                    for (var pad : parts(shape)) {
                        if (px > pad.get(0).x && px < pad.get(2).x
                                && pz > pad.get(0).z && pz < pad.get(2).z) occupied[z][x] = true;
                    }
                }
            }
            OCCUPIED.put(shape, occupied);
        }
        CELLS = new HashMap<>();
    }

    private FootprintMesh() {
    }

    @SafeVarargs
    private static void put(Track.Shape shape, List<Point>... parts) {
        SHAPES.put(shape, List.of(parts));
    }

    /**
     * Pairs consecutive arguments as (x, z) with y = 0, so it expects an even number of values.
     */
    private static List<Point> poly(double... coords) {
        var points = new ArrayList<Point>();
        for (int i = 0; i < coords.length; i += 2) points.add(new Point(coords[i], 0, coords[i + 1]));
        return List.copyOf(points);
    }

    private static List<Point> box(double x1, double z1, double x2, double z2) {
        return poly(x1, z1, x2, z1, x2, z2, x1, z2);
    }

    /**
     * Converts end-exclusive cell indices to plane coordinates: grid(0, 0, 8, 2) spans x -0.5..0.5
     * and z -0.5..-0.25.
     */
    private static List<Point> grid(int x0, int z0, int x1, int z1) {
        return box(x0 / 8.0 - 0.5, z0 / 8.0 - 0.5, x1 / 8.0 - 0.5, z1 / 8.0 - 0.5);
    }

    /**
     * Out-of-grid indices read as empty, which lets run() walk off either end of a row or column
     * without its own bounds check.
     */
    static boolean occupied(Track.Shape shape, int x, int z) {
        return x >= 0 && x < 8 && z >= 0 && z < 8 && OCCUPIED.get(shape)[z][x];
    }

    public static List<List<Point>> parts(Track.Shape shape) {
        return SHAPES.get(shape);
    }

    /**
     * Grid cell rectangle in plane coordinates, with the wear range over which it fades out.
     */
    public record Cell(double x1, double z1, double x2, double z2, double fadeStart, double fadeEnd) {
        /**
         * Smoothstep fade: opacity is 1 while wear is at or below fadeStart and 0 once it reaches
         * fadeEnd; at the midpoint, t = 0.5 gives 1 - 0.25 * 2 = 0.5.
         */
        public double opacity(double wear) {
            double t = SelmetraMath.clamp((wear - fadeStart) / (fadeEnd - fadeStart), 0, 1);
            return 1 - t * t * (3 - 2 * t);
        }
    }

    /**
     * Cache key; only the low 4 bits of the seed take part, so each shape has at most 16 erosion
     * patterns.
     */
    private record Erosion(Track.Shape shape, int variation) {
    }

    /**
     * The returned lists are unmodifiable and shared between all callers with the same shape and
     * seed & 15.
     */
    public static synchronized List<Cell> cells(Track.Shape shape, long seed) {
        return CELLS.computeIfAbsent(new Erosion(shape, (int) (seed & 15)), FootprintMesh::cells);
    }

    private static List<Cell> cells(Erosion key) {
        boolean[][] occupied = OCCUPIED.get(key.shape);
        var cells = new ArrayList<Cell>();
        for (int z = 0; z < 8; z++) for (int x = 0; x < 8; x++) if (occupied[z][x]) {
            // A cell counts as edge when it sits on the grid border or has an empty 4-neighbour;
            // the min/max clamps keep the neighbour indices within 0..7.
            boolean edge = x == 0 || x == 7 || z == 0 || z == 7
                    || !occupied[z][Math.max(0, x - 1)] || !occupied[z][Math.min(7, x + 1)]
                    || !occupied[Math.max(0, z - 1)][x] || !occupied[Math.min(7, z + 1)][x];
            // Deterministic integer mix of cell position and variation; overflow wraps, and
            // masking off the sign bit gives random in 0..1.
            int hash = (x + z * 8 + key.variation * 67) * 0x45d9f3b;
            hash = (hash ^ (hash >>> 16)) * 0x45d9f3b;
            double random = (hash & Integer.MAX_VALUE) / (double) Integer.MAX_VALUE;
            // Edge cells start fading between 0.16 and 0.82 and interior ones between 0.34 and
            // 0.84, so borders tend to wear first; since start is at most 0.84, the capped fadeEnd
            // is always start + 0.16 and opacity never divides by zero.
            double start = (edge ? 0.16 : 0.34) + random * (edge ? 0.66 : 0.5);
            cells.add(new Cell(x / 8.0 - 0.5, z / 8.0 - 0.5,
                    (x + 1) / 8.0 - 0.5, (z + 1) / 8.0 - 0.5, start, Math.min(1, start + 0.16)));
        }
        return List.copyOf(cells);
    }

    /**
     * PACKED is never produced by relief, and as a side tone it adds no lip.
     */
    public enum Tone { FLOOR, SHADOW, LIGHT, PACKED }

    /** Greedy-merged tone span ({@code -0.5..0.5} coordinates). */
    public record Piece(double x1, double z1, double x2, double z2, Tone tone) {
    }

    /**
     * Tone pieces of a sole on a grid refined to the texel sizes {@code tx} and {@code tz}.
     * Cells near a contact border take the lip tone of {@code sides} (low z, high z,
     * low x, high x); equal neighbouring tones are merged into rectangles.
     */
    public static List<Piece> relief(Track.Shape shape, double tx, double tz, Tone... sides) {
        // Non-positive sizes, and NaN, become 1, which adds no texel lines; other sizes are
        // clamped to 1/64..1.
        tx = texel(tx);
        tz = texel(tz);
        boolean[][] occupied = OCCUPIED.get(shape);
        var xs = new ArrayList<Double>();
        var zs = new ArrayList<Double>();
        // Cut positions start with the nine cell borders, then add every texel multiple that falls
        // inside the sole.
        for (int i = 0; i <= 8; i++) {
            xs.add(i / 8.0 - 0.5);
            zs.add(i / 8.0 - 0.5);
        }
        for (int i = 1; i * tx < 1; i++) xs.add(i * tx - 0.5);
        for (int i = 1; i * tz < 1; i++) zs.add(i * tz - 0.5);
        // For each occupied cell, add cuts at the lip depth inside both ends of its horizontal and
        // vertical runs; the lip is half a texel but at most 0.28 of the run length, e.g. with tx
        // = 1/16 a one-cell run gets min(1/32, 0.035) = 1/32.
        for (int z = 0; z < 8; z++) for (int x = 0; x < 8; x++) {
            if (!occupied[z][x]) continue;
            int[] row = run(shape, x, z, 1, 0);
            int[] column = run(shape, x, z, 0, 1);
            double lx = Math.min(tx / 2, 0.28 * (row[1] - row[0]) / 8.0);
            double lz = Math.min(tz / 2, 0.28 * (column[1] - column[0]) / 8.0);
            xs.add(row[0] / 8.0 - 0.5 + lx);
            xs.add(row[1] / 8.0 - 0.5 - lx);
            zs.add(column[0] / 8.0 - 0.5 + lz);
            zs.add(column[1] / 8.0 - 0.5 - lz);
        }
        // Sorted, clamped to -0.5..0.5 and deduplicated within 1e-9, so coinciding cuts give no
        // zero-width strips.
        double[] gx = sorted(xs);
        double[] gz = sorted(zs);
        Tone[][] tones = new Tone[gz.length - 1][gx.length - 1];
        // Each strip cell is toned from its centre: cells over empty grid cells stay null, and the
        // others start as FLOOR and take the lip tone of any run end closer than the lip depth.
        for (int j = 0; j < gz.length - 1; j++) for (int i = 0; i < gx.length - 1; i++) {
            double cx = (gx[i] + gx[i + 1]) / 2;
            double cz = (gz[j] + gz[j + 1]) / 2;
            int x = (int) Math.floor((cx + 0.5) * 8);
            int z = (int) Math.floor((cz + 0.5) * 8);
            if (!occupied(shape, x, z)) continue;
            int[] row = run(shape, x, z, 1, 0);
            int[] column = run(shape, x, z, 0, 1);
            double x0 = row[0] / 8.0 - 0.5, x1 = row[1] / 8.0 - 0.5;
            double z0 = column[0] / 8.0 - 0.5, z1 = column[1] / 8.0 - 0.5;
            double lx = Math.min(tx / 2, 0.28 * (x1 - x0));
            double lz = Math.min(tz / 2, 0.28 * (z1 - z0));
            // texel indices along each axis, used to stipple the lip
            int along = (int) Math.floor((cx + 0.5) / tx);
            int across = (int) Math.floor((cz + 0.5) / tz);
            var tone = Tone.FLOOR;
            // z lips stipple by the x texel index and x lips by the z index, so the pattern runs
            // along each border; sides is read at indices 0 to 3.
            if (cz - z0 < lz) tone = darker(tone, lip(sides[0], along));
            if (z1 - cz < lz) tone = darker(tone, lip(sides[1], along));
            if (cx - x0 < lx) tone = darker(tone, lip(sides[2], across));
            if (x1 - cx < lx) tone = darker(tone, lip(sides[3], across));
            tones[j][i] = tone;
        }
        var pieces = new ArrayList<Piece>();
        boolean[][] used = new boolean[tones.length][gx.length - 1];
        // Greedy merge in row-major order: widen along x while the tone matches and is unused,
        // then grow in z while the whole span matches, and mark the block used so later scans skip
        // it.
        for (int j = 0; j < tones.length; j++) for (int i = 0; i < tones[j].length; i++) {
            var tone = tones[j][i];
            if (tone == null || used[j][i]) continue;
            int i2 = i, j2 = j;
            while (i2 + 1 < tones[j].length && tones[j][i2 + 1] == tone && !used[j][i2 + 1]) i2++;
            grow:
            while (j2 + 1 < tones.length) {
                for (int k = i; k <= i2; k++) {
                    if (tones[j2 + 1][k] != tone || used[j2 + 1][k]) break grow;
                }
                j2++;
            }
            for (int b = j; b <= j2; b++) for (int a = i; a <= i2; a++) used[b][a] = true;
            pieces.add(new Piece(gx[i], gz[j], gx[i2 + 1], gz[j2 + 1], tone));
        }
        return List.copyOf(pieces);
    }

    /**
     * NaN also fails t > 0 and maps to 1.
     */
    static double texel(double t) {
        return t > 0 ? SelmetraMath.clamp(t, 1.0 / 64, 1) : 1;
    }

    /**
     * Returns the maximal run of occupied cells through (x, z) along the given unit axis as
     * end-exclusive cell indices; e.g. HOOF row z = 3 from x = 1 gives {0, 3}. The start cell is
     * assumed to be occupied.
     */
    private static int[] run(Track.Shape shape, int x, int z, int dx, int dz) {
        int a = 0;
        int b = 1;
        while (occupied(shape, x + dx * (a - 1), z + dz * (a - 1))) a--;
        while (occupied(shape, x + dx * b, z + dz * b)) b++;
        return dx == 1 ? new int[]{x + a, x + b} : new int[]{z + a, z + b};
    }

    /**
     * SHADOW lips leave every third texel as floor, LIGHT lips light every other texel, and any
     * other side tone adds no lip.
     */
    private static Tone lip(Tone side, int texel) {
        if (side == Tone.SHADOW) return texel % 3 == 2 ? Tone.FLOOR : Tone.SHADOW;
        if (side == Tone.LIGHT) return texel % 2 == 0 ? Tone.LIGHT : Tone.FLOOR;
        return Tone.FLOOR;
    }

    /**
     * SHADOW wins over LIGHT, which wins over FLOOR, so overlapping lips at a corner keep the
     * darker tone.
     */
    private static Tone darker(Tone a, Tone b) {
        if (a == Tone.SHADOW || b == Tone.SHADOW) return Tone.SHADOW;
        if (a == Tone.LIGHT || b == Tone.LIGHT) return Tone.LIGHT;
        return Tone.FLOOR;
    }

    /**
     * Deduplicates in place: n counts the kept values, and each value is kept only if it lies more
     * than 1e-9 above the last kept one.
     */
    private static double[] sorted(List<Double> values) {
        double[] all = values.stream().mapToDouble(v -> SelmetraMath.clamp(v, -0.5, 0.5))
                .sorted().toArray();
        int n = 0;
        for (double v : all) {
            if (n == 0 || v - all[n - 1] > 1e-9) all[n++] = v;
        }
        return Arrays.copyOf(all, n);
    }

    /**
     * Convex Sutherland-Hodgman clip. A face lying entirely outside one edge returns empty.
     */
    public static List<Point> clip(List<Point> face, double minX, double minZ, double maxX, double maxZ) {
        // Fast paths: a face fully inside is returned as the same list, and a face with every
        // vertex past one edge returns empty.
        boolean inside = true;
        int left = 0, right = 0, below = 0, above = 0;
        for (var p : face) {
            if (p.x < minX) { left++; inside = false; }
            if (p.x > maxX) { right++; inside = false; }
            if (p.z < minZ) { below++; inside = false; }
            if (p.z > maxZ) { above++; inside = false; }
        }
        if (inside) return face;
        if (left == face.size() || right == face.size() || below == face.size() || above == face.size()) return List.of();
        var result = face;
        // Clips against min x, max x, min z and max z in turn, stopping early if a pass leaves
        // nothing.
        for (int edge = 0; edge < 4 && !result.isEmpty(); edge++) {
            var next = new ArrayList<Point>();
            var a = Lists.last(result);
            // distance is positive inside the current edge; a trails b by one vertex, so each
            // consecutive edge a to b is tested.
            double da = distance(a, edge, minX, minZ, maxX, maxZ);
            for (var b : result) {
                double db = distance(b, edge, minX, minZ, maxX, maxZ);
                // On a sign change, add the crossing at t = da / (da - db), whose denominator is
                // nonzero because the signs differ; e.g. da = 0.2 and db = -0.1 give t = 2/3. Then
                // b is kept if it is inside.
                if (da >= 0 != db >= 0) next.add(a.lerp(b, da / (da - db)));
                if (db >= 0) next.add(b);
                a = b;
                da = db;
            }
            result = next;
        }
        return result;
    }

    /**
     * Signed distance to edge 0..3 (min x, max x, min z, max z), positive inside; e.g. x = 0.6
     * against maxX 0.5 gives -0.1 for edge 1.
     */
    private static double distance(Point p, int edge, double x1, double z1, double x2, double z2) {
        return switch (edge) {
            case 0 -> p.x - x1;
            case 1 -> x2 - p.x;
            case 2 -> p.z - z1;
            default -> z2 - p.z;
        };
    }
}
