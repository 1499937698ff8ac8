/*
 * Decides which overlapping footprint tracks are merged and builds each track's recessed faces
 * with those overlaps resolved. Pairs.build keeps state between calls: it filters tracks by
 * opacity hysteresis, buckets their world-space silhouettes in a grid, measures convex overlap
 * areas, keeps the largest pairs under a per-track partner cap, and reports every kept pair to
 * both tracks, with the owner chosen by wins. faces then takes one track and its neighbour list,
 * builds relief faces in the track's local frame and clips them against the neighbours' shapes,
 * retrying without packing when the piece cap is exceeded. color turns a face tone, strength, wear
 * and optional tint into an RGB value over the ground colour.
 */
package dev.selmetra.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Merges overlapping footprints into shared faces. */
public final class FootprintMerge {
    /** Upper bound on merged faces per footprint. */
    public static final int MAX_PIECES = 128;
    /** Matched-neighbour bound. */
    public static final int MAX_PARTNERS = 8;
    /**
     * A track that is not yet participating joins only when its opacity is strictly above this.
     */
    public static final double JOIN = 0.12;
    /**
     * A participating track stays while its opacity is at least this; 0.10 keeps an existing track
     * but does not admit a new one.
     */
    public static final double LEAVE = 0.08;
    /**
     * Largest difference in track y for two tracks to be paired.
     */
    public static final double HEIGHT = 0.03;
    /**
     * Tolerance for degenerate frame sizes, edge lengths, near-zero side distances and point
     * equality.
     */
    private static final double EPS = 1.0E-6;
    /**
     * Grid step that clip intersection points are rounded to.
     */
    private static final double SNAP = 1.0E-6;
    /**
     * Clipped pieces or overlaps with smaller absolute area are treated as empty.
     */
    private static final double MIN_AREA = 1.0E-5;
    /**
     * A pair's summed overlap area must exceed this to become a candidate.
     */
    private static final double MIN_OVERLAP = 1.0E-6;
    /**
     * Side length of one broad-phase grid cell in world units.
     */
    private static final double CELL = 2;
    /**
     * Tracks whose bounds are wider or deeper than this are left out of the grid and so never
     * paired.
     */
    private static final double MAX_SPAN = 16;
    /**
     * Threshold on the sun term in Frame.lit that separates shadow and light edges from floor.
     */
    static final double LIT = 0.4;
    public static final double PACKED_SHADE = 0.8;

    private FootprintMerge() {
    }

    /** One horizontal face; shadow and light tones form the lip. */
    public record Face(List<FootprintMesh.Point> points, FootprintMesh.Tone tone, FootprintMesh.Cell cell) {
        /**
         * The switch has no default, so it must name every tone.
         */
        public boolean lip() {
            return switch (tone) {
                case SHADOW, LIGHT -> true;
                case FLOOR, PACKED -> false;
            };
        }
    }

    /** A neighbour relation from the owner's reference frame. */
    public record Neighbour(Track track, boolean wins) {
    }

    /** One existing pair and whether the other participant owns their overlap. */
    public record Link(long partner, boolean partnerWins) {
    }

    /** Builds and caches the overlapping track pairs. */
    public static final class Pairs {
        /**
         * Unordered pair of track ids, always stored with the smaller id as low.
         */
        private record Key(long low, long high) {
        }

        /**
         * Ids that passed the opacity test in the previous build; decides which threshold applies
         * next time.
         */
        private Set<Long> participating = new HashSet<>();
        /**
         * Overlap areas from the last full computation, reused only while the visual size stays
         * the same.
         */
        private Map<Key, Double> areas = new HashMap<>();
        /**
         * NaN never equals any value, so the first build always counts as resized.
         */
        private double size = Double.NaN;
        /**
         * Pairs kept by the last full computation; null before the first build and after clear.
         */
        private List<Key> chosen;

        /**
         * Drops all cached state, so the next build recomputes every pair.
         */
        public void clear() {
            participating = new HashSet<>();
            areas = new HashMap<>();
            size = Double.NaN;
            chosen = null;
        }

        /**
         * Returns, for every track in a kept pair, its links sorted by partner id; tracks with no
         * kept pair are absent.
         */
        public Map<Long, List<Link>> build(Collection<Track> tracks, double visualSize) {
            // A change of visual size invalidates every cached area.
            boolean resized = visualSize != size;
            if (resized) {
                areas = new HashMap<>();
                size = visualSize;
            }
            Set<Long> next = new HashSet<>();
            List<Track> eligible = new ArrayList<>();
            Map<Long, Track> byId = new HashMap<>();
            for (Track track : tracks) {
                double opacity = track.opacity();
                // Hysteresis: participating tracks are tested against LEAVE, new ones against
                // JOIN.
                boolean active = participating.contains(track.id())
                        ? opacity >= LEAVE
                        : opacity > JOIN;
                // add returns false for a repeated id, so only the first track with a given id is
                // used.
                if (active && next.add(track.id())) {
                    eligible.add(track);
                    byId.put(track.id(), track);
                }
            }
            // Only the participating id set and the visual size decide whether the pairs are
            // recomputed; otherwise the previous choice is relinked to the current tracks.
            boolean unchanged = chosen != null && !resized && next.equals(participating);
            participating = next;
            if (unchanged) {
                return links(chosen, byId);
            }
            int count = eligible.size();
            List<List<List<FootprintMesh.Point>>> boxes = new ArrayList<>(count);
            double[][] bounds = new double[count][];
            Map<Cell, List<Integer>> grid = new HashMap<>();
            long[] minimumX = new long[count];
            long[] minimumZ = new long[count];
            for (int i = 0; i < count; i++) {
                Track track = eligible.get(i);
                // An invalid frame yields no parts, which keeps the track out of the grid below.
                List<List<FootprintMesh.Point>> parts = Frame.of(track, visualSize).valid()
                        ? FootprintMerge.silhouette(track, visualSize)
                        : List.of();
                boxes.add(parts);
                double minX = Double.POSITIVE_INFINITY;
                double minZ = Double.POSITIVE_INFINITY;
                double maxX = Double.NEGATIVE_INFINITY;
                double maxZ = Double.NEGATIVE_INFINITY;
                for (List<FootprintMesh.Point> part : parts) {
                    for (FootprintMesh.Point point : part) {
                        minX = Math.min(minX, point.x());
                        maxX = Math.max(maxX, point.x());
                        minZ = Math.min(minZ, point.z());
                        maxZ = Math.max(maxZ, point.z());
                    }
                }
                bounds[i] = new double[] { minX, minZ, maxX, maxZ };
                // With no parts the bounds stay infinite and their sum is NaN, so the non-finite
                // test also catches empty tracks.
                if (parts.isEmpty() || !Double.isFinite(minX + maxX + minZ + maxZ)
                        || maxX - minX > MAX_SPAN || maxZ - minZ > MAX_SPAN) {
                    continue;
                }
                // Floor division keeps negative coordinates in the right cell: minX -0.5 gives
                // cell -1.
                minimumX[i] = (long) Math.floor(minX / CELL);
                minimumZ[i] = (long) Math.floor(minZ / CELL);
                // Registers the track in every cell its bounds touch; a span of 16 covers at most
                // 9 cells per axis, e.g. 0 to 16 gives cells 0 to 8.
                for (long x = minimumX[i]; x <= (long) Math.floor(maxX / CELL); x++) {
                    for (long z = minimumZ[i]; z <= (long) Math.floor(maxZ / CELL); z++) {
                        grid.computeIfAbsent(new Cell(x, z), ignored -> new ArrayList<>()).add(i);
                    }
                }
            }
            Map<Key, Double> fresh = new HashMap<>();
            List<Candidate> candidates = new ArrayList<>();
            for (var cellEntry : grid.entrySet()) {
                Cell cell = cellEntry.getKey();
                List<Integer> residents = cellEntry.getValue();
                for (int left = 0; left < residents.size(); left++) for (int right = left + 1; right < residents.size(); right++) {
                    int a = Math.min(residents.get(left), residents.get(right));
                    int b = Math.max(residents.get(left), residents.get(right));
                    // Two tracks can share many cells, so the pair is handled only in the cell at
                    // the larger of their minimum cell coordinates, which lies in both ranges
                    // whenever they share any cell.
                    if (a == b || cell.x() != Math.max(minimumX[a], minimumX[b]) || cell.z() != Math.max(minimumZ[a], minimumZ[b])) continue;
                    Track low = eligible.get(a);
                    Track high = eligible.get(b);
                    if (Math.abs(low.y() - high.y()) > HEIGHT) continue;
                    double[] rectA = bounds[a];
                    double[] rectB = bounds[b];
                    // Bounding boxes that only touch or are apart are rejected before any polygon
                    // work.
                    if (rectA[2] <= rectB[0] || rectB[2] <= rectA[0] || rectA[3] <= rectB[1] || rectB[3] <= rectA[1]) continue;
                    Key key = new Key(Math.min(low.id(), high.id()), Math.max(low.id(), high.id()));
                    // A cached area is reused whenever the pair was seen in the previous build at
                    // the same size.
                    Double known = areas.get(key);
                    double area = known != null ? known : 0.0D;
                    // Sums the overlap over every part of one track against every part of the
                    // other.
                    if (known == null) for (List<FootprintMesh.Point> partA : boxes.get(a)) for (List<FootprintMesh.Point> partB : boxes.get(b)) {
                        area += Math.abs(FootprintMerge.area(FootprintMerge.intersect(partA, partB)));
                    }
                    // Only pairs examined in this build stay cached, so pairs that stopped
                    // qualifying are forgotten.
                    fresh.put(key, area);
                    if (area > MIN_OVERLAP) candidates.add(new Candidate(a, b, area, key.low(), key.high()));
                }
            }
            areas = fresh;
            // Largest overlap first; ties fall back to ids so the order does not depend on HashMap
            // iteration.
            candidates.sort(Comparator.comparingDouble(Candidate::area).reversed()
                    .thenComparingLong(Candidate::low)
                    .thenComparingLong(Candidate::high));
            // Greedy selection: a pair is kept only while both tracks have fewer than MAX_PARTNERS
            // kept pairs, so a ninth, smaller overlap of a track is dropped.
            int[] partners = new int[count];
            List<Key> kept = new ArrayList<>();
            for (Candidate candidate : candidates) {
                if (partners[candidate.a()] >= MAX_PARTNERS || partners[candidate.b()] >= MAX_PARTNERS) continue;
                partners[candidate.a()]++;
                partners[candidate.b()]++;
                kept.add(new Key(candidate.low(), candidate.high()));
            }
            chosen = List.copyOf(kept);
            return links(chosen, byId);
        }

        /**
         * Each kept pair adds a link to both tracks. Ids are distinct and wins ends with an id
         * comparison, so exactly one of the two links has partnerWins true.
         */
        private static Map<Long, List<Link>> links(List<Key> keys, Map<Long, Track> byId) {
            Map<Long, List<Link>> links = new HashMap<>();
            for (Key key : keys) {
                Track low = byId.get(key.low());
                Track high = byId.get(key.high());
                links.computeIfAbsent(low.id(), ignored -> new ArrayList<>()).add(new Link(high.id(), FootprintMerge.wins(high, low)));
                links.computeIfAbsent(high.id(), ignored -> new ArrayList<>()).add(new Link(low.id(), FootprintMerge.wins(low, high)));
            }
            Map<Long, List<Link>> result = new HashMap<>();
            links.forEach((id, partners) -> {
                // Sorting by partner id gives each track a stable link order.
                partners.sort(Comparator.comparingLong(Link::partner));
                result.put(id, List.copyOf(partners));
            });
            return Map.copyOf(result);
        }
    }

    /** Whether the candidate owns the overlap: clearer first, then less worn, newer, higher id. */
    public static boolean wins(Track candidate, Track other) {
        // Example: a light track at opacity 0.6 has clarity 0.3 and loses to a plain track at
        // opacity 0.4 with clarity 0.4.
        double candidateClarity = clarity(candidate);
        double otherClarity = clarity(other);
        if (candidateClarity != otherClarity) return candidateClarity > otherClarity;
        if (candidate.wear() != other.wear()) return candidate.wear() < other.wear();
        if (candidate.born() != other.born()) return candidate.born() > other.born();
        return candidate.id() > other.id();
    }

    /**
     * Light tracks count at half their opacity.
     */
    static double clarity(Track track) { return track.opacity() * (track.light() ? 0.50 : 1.0); }

    /** Depth of the recess below the ground. */
    public static double depth(double strength) { return 0.007 * Math.min(1.0, strength); }

    /** Landing prints get 1.5x contrast; light prints get half. */
    public static double contrast(Track track) {
        // A light landing print gets 1.5 times 0.5, i.e. 0.75.
        return (track.gait() == Track.Gait.LANDING ? 1.5 : 1.0)
                * (track.light() ? 0.5 : 1.0);
    }

    /**
     * Strength is capped at 1.5 before contrast: a plain landing print at strength 2 gives 2.25.
     */
    public static double toneStrength(Track track, double strength) { return Math.min(1.5, strength) * contrast(track); }

    /**
     * Reads only the low 24 bits of ground and tint and returns an RGB value without alpha; tint
     * -1 means no tint.
     */
    public static int color(int ground, FootprintMesh.Tone tone, double strength, double wear, int tint) {
        double red = ((ground >> 16) & 0xff) / 255.0D;
        double green = ((ground >> 8) & 0xff) / 255.0D;
        double blue = (ground & 0xff) / 255.0D;
        // Rescales luma so 0.18 maps to 0 and 0.85 to 1, clamped outside that range.
        double luma = SelmetraMath.clamp((luma(red, green, blue) - 0.18) / 0.67, 0.0, 1.0);
        // Smoothstep easing of the normalised luma.
        double eased = luma * luma * (3 - 2 * luma);
        // Darker ground gets more lift: eased 0 gives 0.113, eased 1 gives 0.018.
        double lift = 0.018 + 0.095 * (1 - eased) * (1 - eased);
        // Full wear gives dilution 0.65, pulling the cut 65 percent of the way back to the plain
        // recess.
        double dilution = 0.65 * SelmetraMath.clamp(wear, 0.0, 1.0);
        double cutRed = tone(red, tone, eased, lift, strength, dilution);
        double cutGreen = tone(green, tone, eased, lift, strength, dilution);
        double cutBlue = tone(blue, tone, eased, lift, strength, dilution);
        if (tint != -1) {
            // Shift toward the tint's hue while keeping the cut's luminance.
            double targetRed = ((tint >> 16) & 0xff) / 255.0D;
            double targetGreen = ((tint >> 8) & 0xff) / 255.0D;
            double targetBlue = (tint & 0xff) / 255.0D;
            double blend = 0.38D;
            // Scales the tint so its luma matches the cut's; the max keeps a black tint from
            // dividing by zero.
            double fit = luma(cutRed, cutGreen, cutBlue) / Math.max(0.0001D, luma(targetRed, targetGreen, targetBlue));
            cutRed += (targetRed * fit - cutRed) * blend;
            cutGreen += (targetGreen * fit - cutGreen) * blend;
            cutBlue += (targetBlue * fit - cutBlue) * blend;
        }
        // Each channel is clamped to 0..1 and rounded to 0..255 before packing.
        return channel(cutRed) << 16 | channel(cutGreen) << 8 | channel(cutBlue);
    }

    /**
     * {@code dilution} is the share of the way back to the plain recess that color works out from
     * wear, not raw wear.
     */
    private static double tone(double ground, FootprintMesh.Tone tone, double eased,
                               double lift, double strength, double dilution) {
        // Every tone is measured from the ground darkened to 72 percent.
        double recessed = ground * 0.72D;
        // Grade rises from 0 at strength 1 to 1 at strength 2.25, deepening shadow and floor only
        // for strengths above 1.
        double grade = SelmetraMath.clamp((strength - 1) / 1.25, 0.0, 1.0);
        double carved = switch (tone) {
            case SHADOW -> recessed * (0.36D - 0.12D * eased) * (1 - 0.25 * grade);
            case FLOOR -> recessed * (0.76D - 0.06D * eased) * (1 - 0.12 * grade);
            // Packed floor is a shade darker than plain floor.
            case PACKED -> recessed * (0.76D - 0.06D * eased) * PACKED_SHADE * (1 - 0.12 * grade);
            // Light edges brighten the ground toward white by lift and ignore grade.
            case LIGHT -> ground + (1 - ground) * lift;
        };
        // Strength clamped to 0..1 blends from the plain recess to the carved tone; at strength 0
        // every tone equals the recess.
        double color = recessed + (carved - recessed) * SelmetraMath.clamp(strength, 0.0, 1.0);
        // Wear then moves the result back toward the plain recess.
        return color + (recessed - color) * dilution;
    }

    /**
     * Luma with the Rec. 709 weights.
     */
    static double luma(double red, double green, double blue) { return 0.2126D * red + 0.7152D * green + 0.0722D * blue; }

    /**
     * Out-of-range values are clamped, so channels stay within 0..255.
     */
    private static int channel(double value) { return (int) Math.round(SelmetraMath.clamp(value, 0.0, 1.0) * 255.0D); }

    /**
     * Maps a track's unit-sized local shape to world orientation: x is scaled by width, z by
     * length, then rotated by yaw; position is kept separately in x and z.
     */
    private record Frame(double x, double z, double width, double length, double cos, double sin) {
        static Frame of(Track track, double visualSize) {
            double angle = Math.toRadians(track.yaw());
            // Non-left tracks get a negative width, which mirrors the shape in x.
            return new Frame(track.x(), track.z(), track.size() * visualSize * (track.left() ? 1 : -1),
                    track.length() * visualSize, Math.cos(angle), Math.sin(angle));
        }

        boolean valid() {
            return Double.isFinite(width) && Double.isFinite(length)
                    && Math.abs(width) > EPS && Math.abs(length) > EPS;
        }

        /**
         * Scales then rotates; the result is an offset from the track position, not a world point.
         */
        FootprintMesh.Point out(FootprintMesh.Point point) {
            double px = point.x() * width;
            double pz = point.z() * length;
            return new FootprintMesh.Point(cos * px - sin * pz, point.y(), sin * px + cos * pz);
        }

        /**
         * Inverse of out for an offset from the track position; y is always 0.
         */
        FootprintMesh.Point in(double wx, double wz) {
            return new FootprintMesh.Point((cos * wx + sin * wz) / width, 0,
                    (-sin * wx + cos * wz) / length);
        }

        /**
         * Mirrors the local normal like the shape, rotates it, and takes the negated world z: with
         * yaw 0, normal (0,-1) gives sun 1 and SHADOW, (0,1) gives LIGHT, and (±1,0) gives FLOOR.
         */
        FootprintMesh.Tone lit(double nx, double nz) {
            nx *= Math.signum(width);
            double sun = -(sin * nx + cos * nz);
            return sun > LIT ? FootprintMesh.Tone.SHADOW
                    : sun < -LIT ? FootprintMesh.Tone.LIGHT : FootprintMesh.Tone.FLOOR;
        }

        /**
         * Length of 1/16 of a world unit in local units along an axis of the given size: size 0.5
         * gives 0.125.
         */
        static double texel(double magnitude) { return 1.0 / (16.0 * Math.abs(magnitude)); }
    }

    /** Builds the merged faces, falling back to the unmerged shape when the piece cap is exceeded. */
    public static Result faces(Track self, double visualSize, double strength, int variation,
                               boolean fragmented, List<Neighbour> neighbours) {
        // Uses the default piece cap.
        return faces(self, visualSize, strength, variation, fragmented, neighbours, MAX_PIECES);
    }

    static Result faces(Track self, double visualSize, double strength, int variation,
                        boolean fragmented, List<Neighbour> neighbours, int cap) {
        // Every face is built and clipped in the track's local unit frame; only erode maps points
        // out.
        Frame frame = Frame.of(self, visualSize);
        List<Face> relief = base(self.shape(), frame, strength);
        boolean merged = false;
        // Neighbours are ignored when the track's own frame is degenerate.
        if (!neighbours.isEmpty() && frame.valid()) {
            // Null means the merged result went over the cap.
            List<Face> winning = merge(relief, self.shape(), frame, visualSize, neighbours, cap, true);
            if (winning == null) {
                // Retry without packing.
                winning = merge(relief, self.shape(), frame, visualSize, neighbours, cap, false);
            }
            // If both attempts exceed the cap, the unmerged relief is kept and merged stays false.
            if (winning != null) {
                relief = winning;
                merged = true;
            }
        }
        List<Face> output = new ArrayList<>();
        // Erosion runs on whichever face set was chosen.
        for (Face face : relief) erode(output, face, self.shape(), variation, fragmented, frame);
        return new Result(List.copyOf(output), merged);
    }

    private static List<Face> base(Track.Shape shape, Frame frame, double strength) {
        // All faces sit at the same negative height below the ground.
        double elevation = -depth(strength);
        List<Face> output = new ArrayList<>();
        // relief gets the texel size of each axis and the tone for edges facing -z, +z, -x and +x.
        for (FootprintMesh.Piece piece : FootprintMesh.relief(shape,
                Frame.texel(frame.width()), Frame.texel(frame.length()),
                frame.lit(0, -1), frame.lit(0, 1), frame.lit(-1, 0), frame.lit(1, 0))) {
            // Each relief rectangle becomes a four-point face.
            output.add(new Face(List.of(
                    new FootprintMesh.Point(piece.x1(), elevation, piece.z1()),
                    new FootprintMesh.Point(piece.x2(), elevation, piece.z1()),
                    new FootprintMesh.Point(piece.x2(), elevation, piece.z2()),
                    new FootprintMesh.Point(piece.x1(), elevation, piece.z2())),
                    piece.tone(), null));
        }
        return output;
    }

    private static List<Face> merge(List<Face> independentFaces, Track.Shape shape, Frame frame,
                                    double visualSize, List<Neighbour> neighbours, int cap, boolean packColored) {
        // Parts of neighbours that own the overlap go to strong, the rest to colored.
        List<List<FootprintMesh.Point>> strong = new ArrayList<>();
        List<List<FootprintMesh.Point>> colored = new ArrayList<>();
        for (Neighbour neighbour : neighbours) {
            Frame other = Frame.of(neighbour.track(), visualSize);
            if (!other.valid()) continue;
            // Each neighbour part is moved to world offset, shifted by the difference between the
            // two positions and brought into this track's frame.
            for (List<FootprintMesh.Point> nearBox : FootprintMesh.parts(neighbour.track().shape())) {
                List<FootprintMesh.Point> local = new ArrayList<>(nearBox.size());
                for (FootprintMesh.Point point : nearBox) {
                    FootprintMesh.Point far = other.out(point);
                    local.add(frame.in(other.x() + far.x() - frame.x(),
                            other.z() + far.z() - frame.z()));
                }
                (neighbour.wins() ? strong : colored).add(local);
            }
        }

        // Grow each cut by half a texel so adjacent edges meet.
        double marginX = FootprintMesh.texel(Frame.texel(frame.width())) / 2.0D;
        // Margins grown from both neighbour lists are used only to flatten lips.
        double marginZ = FootprintMesh.texel(Frame.texel(frame.length())) / 2.0D;
        List<List<FootprintMesh.Point>> margins = new ArrayList<>();
        for (List<FootprintMesh.Point> nearBox : colored) {
            // Only the part of a weaker neighbour outside this print's own shape.
            List<List<FootprintMesh.Point>> effective = List.of(nearBox);
            // Trims a losing neighbour's part by each of this print's own parts in turn.
            for (List<FootprintMesh.Point> own : FootprintMesh.parts(shape)) {
                List<List<FootprintMesh.Point>> survived = new ArrayList<>();
                for (List<FootprintMesh.Point> source : effective) survived.addAll(subtract(source, own));
                effective = survived;
            }
            // grow returns a convex hull, as required by intersect and subtract.
            for (List<FootprintMesh.Point> source : effective) margins.add(grow(source, marginX, marginZ));
        }
        // Winning neighbours contribute their whole part, untrimmed.
        for (List<FootprintMesh.Point> nearBox : strong) margins.add(grow(nearBox, marginX, marginZ));

        List<Face> output = new ArrayList<>();
        for (Face source : independentFaces) {
            List<Face> parts = new ArrayList<>();
            // Lip faces are split by every margin in turn; pieces under a margin become floor and
            // the rest are carried to the next margin.
            if (source.lip()) {
                // Lip parts under a neighbour's margin become floor.
                List<List<FootprintMesh.Point>> lips = List.of(source.points());
                for (List<FootprintMesh.Point> margin : margins) {
                    List<List<FootprintMesh.Point>> outside = new ArrayList<>();
                    for (List<FootprintMesh.Point> lip : lips) {
                        List<FootprintMesh.Point> inside = intersect(lip, margin);
                        // A negligible overlap leaves the lip whole.
                        if (Math.abs(area(inside)) < MIN_AREA) {
                            outside.add(lip);
                            continue;
                        }
                        parts.add(new Face(inside, FootprintMesh.Tone.FLOOR, null));
                        outside.addAll(subtract(lip, margin));
                    }
                    lips = outside;
                }
                // What no margin covered keeps the lip's original tone.
                for (List<FootprintMesh.Point> lip : lips) parts.add(new Face(lip, source.tone(), null));
            } else {
                parts.add(source);
            }
            // Winning neighbours' ungrown parts cut away every overlapping piece of this face.
            for (List<FootprintMesh.Point> margin : strong) {
                List<Face> outside = new ArrayList<>();
                for (Face face : parts) {
                    for (List<FootprintMesh.Point> piece : subtract(face.points(), margin)) {
                        // subtract returns the same list when the overlap is negligible, so the
                        // original face object is kept.
                        outside.add(piece == face.points() ? face : new Face(piece, face.tone(), null));
                    }
                }
                parts = outside;
            }
            // Floor under a losing neighbour's ungrown part becomes packed floor; lip and already
            // packed faces have no interior here and pass unchanged.
            if (packColored) for (List<FootprintMesh.Point> margin : colored) {
                List<Face> next = new ArrayList<>();
                for (Face face : parts) {
                    List<FootprintMesh.Point> interior = face.tone() == FootprintMesh.Tone.FLOOR
                            ? intersect(face.points(), margin) : List.of();
                    if (Math.abs(area(interior)) < MIN_AREA) {
                        next.add(face);
                        continue;
                    }
                    next.add(new Face(interior, FootprintMesh.Tone.PACKED, null));
                    for (List<FootprintMesh.Point> remainder : subtract(face.points(), margin)) {
                        next.add(new Face(remainder, FootprintMesh.Tone.FLOOR, null));
                    }
                }
                parts = next;
            }
            output.addAll(parts);
            // Checked after each source face, so a build that goes over the cap stops early.
            if (output.size() > cap) return null;
        }
        return output;
    }

    /**
     * Emits faces mapped out of the local frame; when fragmented, each face is split into the
     * shape's cells and each piece remembers its cell.
     */
    private static void erode(List<Face> output, Face face, Track.Shape shape,
                              int variation, boolean fragmented, Frame frame) {
        if (!fragmented) {
            output.add(new Face(face.points().stream().map(frame::out).toList(),
                    face.tone(), null));
            return;
        }
        for (FootprintMesh.Cell cell : FootprintMesh.cells(shape, variation)) {
            List<FootprintMesh.Point> clipped = FootprintMesh.clip(face.points(),
                    cell.x1(), cell.z1(), cell.x2(), cell.z2());
            // Drops pieces with under three points or near-zero area.
            if (clipped.size() < 3 || Math.abs(area(clipped)) < 1.0E-12D) continue;
            output.add(new Face(clipped.stream().map(frame::out).toList(),
                    face.tone(), cell));
        }
    }

    /**
     * Each shape part placed in world space at the track's height, used by Pairs for bounds and
     * overlap areas.
     */
    private static List<List<FootprintMesh.Point>> silhouette(Track track, double visualSize) {
        Frame frame = Frame.of(track, visualSize);
        List<List<FootprintMesh.Point>> result = new ArrayList<>();
        for (List<FootprintMesh.Point> box : FootprintMesh.parts(track.shape())) {
            List<FootprintMesh.Point> world = new ArrayList<>(box.size());
            for (FootprintMesh.Point local : box) {
                FootprintMesh.Point rotated = frame.out(local);
                world.add(new FootprintMesh.Point(track.x() + rotated.x(), track.y(),
                        track.z() + rotated.z()));
            }
            result.add(world);
        }
        return result;
    }

    /** Convex hull of the cut expanded by the given half-extents. */
    private static List<FootprintMesh.Point> grow(List<FootprintMesh.Point> source, double radiusX,
                                                  double radiusZ) {
        // Each source point is replaced by the four corners of a rectangle with the given
        // half-extents, and the hull of all corners is taken.
        List<FootprintMesh.Point> points = new ArrayList<>();
        for (FootprintMesh.Point point : source) {
            for (int xSign = -1; xSign <= 1; xSign += 2) {
                for (int zSign = -1; zSign <= 1; zSign += 2) {
                    points.add(new FootprintMesh.Point(point.x() + xSign * radiusX,
                            0, point.z() + zSign * radiusZ));
                }
            }
        }
        // Sorting by x then z is the order the monotone-chain hull needs.
        points.sort(Comparator.comparingDouble(FootprintMesh.Point::x)
                .thenComparingDouble(FootprintMesh.Point::z));

        List<FootprintMesh.Point> lower = new ArrayList<>();
        List<FootprintMesh.Point> upper = new ArrayList<>();
        for (FootprintMesh.Point point : points) {
            // Turns with cross product at most zero are removed, so collinear points are dropped
            // and the hull comes out counter-clockwise.
            while (lower.size() >= 2 && cross(lower.get(lower.size() - 2),
                    Lists.last(lower), point) <= 0.0D) Lists.removeLast(lower);
            lower.add(point);
        }
        for (FootprintMesh.Point point : Lists.reversedCopy(points)) {
            while (upper.size() >= 2 && cross(upper.get(upper.size() - 2),
                    Lists.last(upper), point) <= 0.0D) Lists.removeLast(upper);
            upper.add(point);
        }
        // The last point of each chain starts the other, so removing both avoids duplicates when
        // joining.
        Lists.removeLast(lower);
        Lists.removeLast(upper);
        lower.addAll(upper);
        return lower;
    }

    /**
     * Positive when origin, a, b turn counter-clockwise in the x-z plane.
     */
    private static double cross(FootprintMesh.Point origin, FootprintMesh.Point a,
                                FootprintMesh.Point b) {
        return (a.x() - origin.x()) * (b.z() - origin.z())
                - (a.z() - origin.z()) * (b.x() - origin.x());
    }

    /**
     * Signed shoelace area, positive for counter-clockwise order; the square
     * (0,0),(1,0),(1,1),(0,1) gives 1, and an empty list gives 0.
     */
    static double area(List<FootprintMesh.Point> polygon) {
        double doubled = 0.0D;
        for (int i = 0; i < polygon.size(); i++) {
            FootprintMesh.Point a = polygon.get(i);
            FootprintMesh.Point b = polygon.get((i + 1) % polygon.size());
            doubled += a.x() * b.z() - b.x() * a.z();
        }
        return doubled / 2.0D;
    }

    /**
     * Clips the face against a convex cut; empty when they do not overlap.
     */
    static List<FootprintMesh.Point> intersect(List<FootprintMesh.Point> rendered,
                                               List<FootprintMesh.Point> margin) {
        // The winding of the cut decides which side of each edge is inside, so either winding
        // works; a cut with zero area yields nothing.
        double sign = Math.signum(area(margin));
        if (sign == 0.0D) return List.of();
        List<FootprintMesh.Point> interior = rendered;
        // Stops as soon as fewer than three points remain.
        for (int edge = 0; edge < margin.size() && interior.size() >= 3; edge++) {
            interior = clip(interior, margin.get(edge), margin.get((edge + 1) % margin.size()), sign);
        }
        return interior.size() < 3 ? List.of() : interior;
    }

    /**
     * Splits the face into the parts lying outside a convex cut. A face that
     * barely overlaps the cut is returned unchanged.
     */
    static List<List<FootprintMesh.Point>> subtract(List<FootprintMesh.Point> rendered,
                                                    List<FootprintMesh.Point> opponent) {
        // Returns the same list instance when the overlap is negligible; merge relies on that
        // identity.
        if (Math.abs(area(intersect(rendered, opponent))) < MIN_AREA) return List.of(rendered);
        double sign = Math.signum(area(opponent));
        List<List<FootprintMesh.Point>> parts = new ArrayList<>();
        List<FootprintMesh.Point> remainder = rendered;
        // Peels the face edge by edge: the part outside the current edge is one result piece and
        // the inside part goes on to the next edge, so pieces do not overlap and the part inside
        // the cut is discarded.
        for (int edge = 0; edge < opponent.size() && remainder.size() >= 3; edge++) {
            FootprintMesh.Point a = opponent.get(edge);
            FootprintMesh.Point b = opponent.get((edge + 1) % opponent.size());
            List<FootprintMesh.Point> outside = clip(remainder, a, b, -sign);
            // Slivers below MIN_AREA are dropped.
            if (outside.size() >= 3 && Math.abs(area(outside)) >= MIN_AREA) parts.add(outside);
            remainder = clip(remainder, a, b, sign);
        }
        return parts;
    }

    /** Sutherland–Hodgman clip at one directed edge, keeping the side selected by the sign. */
    private static List<FootprintMesh.Point> clip(List<FootprintMesh.Point> polygon,
                                                  FootprintMesh.Point a, FootprintMesh.Point b,
                                                  double sign) {
        double vx = b.x() - a.x();
        double vz = b.z() - a.z();
        double length = Math.hypot(vx, vz);
        // A degenerate edge or empty polygon is returned unchanged.
        if (length < EPS || polygon.isEmpty()) return polygon;
        List<FootprintMesh.Point> result = new ArrayList<>(polygon.size() + 2);
        // Starting from the last point handles the closing edge.
        FootprintMesh.Point previous = Lists.last(polygon);
        double previousSide = side(previous, a, vx, vz, length, sign);
        for (FootprintMesh.Point current : polygon) {
            double currentSide = side(current, a, vx, vz, length, sign);
            // Only a strict sign change adds an intersection; a point within EPS of the line
            // counts as on it.
            if ((previousSide > 0 && currentSide < 0) || (previousSide < 0 && currentSide > 0)) {
                // With sides 2 and -1 the crossing lies at t = 2/3 from previous to current.
                add(result, snap(previous.lerp(current, previousSide / (previousSide - currentSide))));
            }
            // Points on the line are kept as well as those inside.
            if (currentSide >= 0) add(result, current);
            previous = current;
            previousSide = currentSide;
        }
        // Removes a closing point that repeats the first.
        if (result.size() > 1 && same(Lists.first(result), Lists.last(result))) {
            Lists.removeLast(result);
        }
        return result;
    }

    private static double side(FootprintMesh.Point point, FootprintMesh.Point a,
                               double vx, double vz, double length, double sign) {
        // Signed perpendicular distance to the line through a; with sign 1, points to the left of
        // a to b are positive.
        double metres = sign * (vx * (point.z() - a.z()) - vz * (point.x() - a.x())) / length;
        // Distances under EPS count as on the line.
        return Math.abs(metres) < EPS ? 0.0D : metres;
    }

    private static void add(List<FootprintMesh.Point> points, FootprintMesh.Point next) {
        // Consecutive points within EPS are stored once.
        if (!points.isEmpty() && same(Lists.last(points), next)) return;
        points.add(next);
    }

    private static boolean same(FootprintMesh.Point a, FootprintMesh.Point b) {
        return Math.abs(a.x() - b.x()) < EPS && Math.abs(a.z() - b.z()) < EPS;
    }

    /**
     * Rounds x and z to multiples of SNAP; y is kept.
     */
    private static FootprintMesh.Point snap(FootprintMesh.Point point) {
        return new FootprintMesh.Point(Math.rint(point.x() / SNAP) * SNAP, point.y(),
                Math.rint(point.z() / SNAP) * SNAP);
    }

    /**
     * merged is true only when the neighbour merge replaced the plain relief.
     */
    public record Result(List<Face> faces, boolean merged) {
    }
}
