/*
 * Keeps footprint tracks grouped into steps, each step holding the contacts one source left at one
 * tick. Steps are indexed three ways that must stay consistent: by id in insertion order, by
 * source oldest first, and by 16-unit spatial cell per dimension. Consecutive steps of a source
 * are chained through previous and next ids and share a segment id until the trail is broken or
 * the dimension changes. addStep appends and enforces caps, age wears and thins steps, and nearby
 * answers queries from the cell index; each removal goes through remove so every index updates
 * together, while changes to a step's tracks wait behind a dirty flag until nearby refreshes them.
 */
package dev.selmetra.common;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/** Step-addressed track index, looked up by source and by spatial cell. */
public final class TrackStore {
    /**
     * Wear multiplier for steps added with light set, so they wear out twice as fast as ordinary
     * steps, which use a rate of 1.0.
     */
    public static final double LIGHT_WEAR_RATE = 2.0;

    /**
     * One contact of a step; a born of -1, as set by the shorter constructor, means the step's
     * tick is used, otherwise the later of tick and born.
     */
    public record Contact(
            double x, double y, double z, float yaw, float width, float length,
            Track.Shape shape, boolean left, long born) {
        public Contact(
                double x, double y, double z, float yaw, float width, float length,
                Track.Shape shape, boolean left) {
            this(x, y, z, yaw, width, length, shape, left, -1L);
        }
    }
    /**
     * Ids only grow, so insertion order is also age order for the loops in age, thin and removeIf.
     */
    private final LinkedHashMap<Long, Step> steps = new LinkedHashMap<>();
    /**
     * Step ids per source, oldest first; the first element is what the caps evict, and the key is
     * dropped once its set is empty.
     */
    private final Map<UUID, LinkedHashSet<Long>> sources = new HashMap<>();
    /**
     * Last step of each source's current trail; a missing entry makes the next step start a new
     * segment.
     */
    private final Map<UUID, Long> tails = new HashMap<>();
    /**
     * A step is listed under every cell that any of its contacts falls in.
     */
    private final Map<Cell, Set<Long>> spatial = new HashMap<>();
    /**
     * These counters are pre-incremented, so 0 never names a real track, step or segment and can
     * mean no link in previous and next.
     */
    private long nextId;
    private long nextStep;
    private long nextSegment;
    /**
     * Total contacts over all stored steps, updated on every add and remove.
     */
    private int contactCount;

    public Track add(
            UUID source, String dimension, String entityType, double x, double y, double z, float yaw,
            float width, float length, Track.Kind kind, Track.Shape shape, boolean left,
            long tick, TrackRules rules) {
        // Breaking the trail first makes each single track start its own segment with no previous
        // link.
        breakTrail(source);
        return Lists.first(addStep(source, dimension, entityType, x, y, z, yaw, kind,
                List.of(new Contact(x, y, z, yaw, width, length, shape, left)), tick, rules));
    }

    public List<Track> addStep(
            UUID source, String dimension, String entityType, double x, double y, double z,
            float travelYaw, Track.Kind kind, List<Contact> contacts, long tick, TrackRules rules) {
        return addStep(source, dimension, entityType, x, y, z, travelYaw, kind, contacts,
                tick, rules, Track.Gait.WALKING, false);
    }

    public List<Track> addStep(
            UUID source, String dimension, String entityType, double x, double y, double z,
            float travelYaw, Track.Kind kind, List<Contact> contacts, long tick, TrackRules rules,
            Track.Gait gait, boolean light) {
        if (contacts.isEmpty() || contacts.size() > Stride.MAX_CONTACTS) {
            throw new IllegalArgumentException("A step needs 1..16 contacts");
        }

        // A source with no tail, or whose tail step was already removed, yields null here.
        Step previous = steps.get(tails.get(source));
        // Chaining only continues within the same dimension and forward in time; an earlier tick
        // starts a new segment.
        if (previous != null && (!previous.dimension.equals(dimension) || tick < previous.born)) {
            previous = null;
        }

        long id = ++nextStep;
        long segment = previous == null ? ++nextSegment : previous.segment;
        List<Track> marks = new ArrayList<>(contacts.size());
        for (Contact contact : contacts) {
            // A contact born later than the tick keeps its own time: tick 100 with born 120 gives
            // 120, with born 80 gives 100.
            marks.add(new Track(
                    ++nextId, source, dimension, entityType, contact.x, contact.y, contact.z, contact.yaw,
                    contact.width, contact.length, kind, contact.shape, contact.left,
                    contact.born < 0 ? tick : Math.max(tick, contact.born), 0.0D, id, segment, 0L, travelYaw,
                    0.0D, gait, light));
        }

        // A previous of 0 marks the first step of a segment.
        Step step = new Step(id, segment, previous == null ? 0L : previous.id, source, dimension,
                x, y, z, tick, marks, light ? LIGHT_WEAR_RATE : 1.0D);
        // The previous step is marked dirty so its tracks pick up the new next id on their next
        // refresh.
        if (previous != null) {
            previous.next = id;
            previous.dirty = true;
        }
        steps.put(id, step);
        tails.put(source, id);
        sources.computeIfAbsent(source, ignored -> new LinkedHashSet<>()).add(id);
        for (Cell cell : step.cells) {
            spatial.computeIfAbsent(cell, ignored -> new HashSet<>()).add(id);
        }
        contactCount += marks.size();

        // Caps run after the step is fully indexed, so the new step itself can be evicted and the
        // returned marks may already be gone from the store.
        enforceSourceCap(source, rules.perSourceCap());
        enforceGlobalCap(rules.globalCap());
        // With player tracks disabled the step is still built and then dropped, so the caller
        // still receives its marks.
        if (!rules.playerTracks() && kind == Track.Kind.PLAYER) {
            remove(id, false);
        }
        return List.copyOf(marks);
    }

    public void breakTrail(UUID source) {
        tails.remove(source);
    }

    public void enforceCaps(TrackRules rules) {
        // Iterates a copy because evicting the last step of a source removes its key from the map.
        for (UUID source : List.copyOf(sources.keySet())) {
            enforceSourceCap(source, rules.perSourceCap());
        }
        enforceGlobalCap(rules.globalCap());
        if (!rules.playerTracks()) {
            removeIf(track -> track.kind() == Track.Kind.PLAYER);
        }
    }

    private void enforceSourceCap(UUID source, int cap) {
        // The containsKey check covers the case where the previous removal emptied and dropped the
        // source.
        while (sources.containsKey(source) && sources.get(source).size() > cap) {
            remove(sources.get(source).iterator().next(), false);
        }
    }

    private void enforceGlobalCap(int cap) {
        // Evicts the oldest step of the source with the most steps, ties going to the source whose
        // oldest id is smallest: sets {3,8} and {5,9} tie on size, -3 beats -5, so step 3 is
        // removed.
        while (steps.size() > cap) {
            LinkedHashSet<Long> largest = sources.values().stream()
                    .max(Comparator.comparingInt(Set<Long>::size)
                            .thenComparingLong(ids -> -ids.iterator().next()))
                    .orElseThrow();
            remove(largest.iterator().next(), false);
        }
    }

    public void age(long tick, TrackRules rules, Predicate<Track> exposedToWeather) {
        for (Step step : List.copyOf(steps.values())) {
            // Clamped at zero, so a tick earlier than the last update adds no wear.
            long elapsed = Math.max(0L, tick - step.aged);
            if (elapsed > 0L) {
                boolean wet = step.contacts.stream().anyMatch(exposedToWeather);
                // Wear grows by elapsed ticks over lifetime, scaled by weather and wear rate:
                // lifetime 1000, 100 dry ticks on a light step adds 100 * 1 * 2 / 1000 = 0.2.
                step.wear += elapsed * (wet ? rules.weatherMultiplier() : 1.0D) * step.wearRate
                        / rules.lifetimeTicks();
                // Age progress is measured from birth and ignores the weather and light
                // multipliers.
                step.ageProgress = Math.max(0.0D, (tick - step.born) / (double) rules.lifetimeTicks());
                step.aged = tick;
                step.dirty = true;
            }
            // Threshold sits just below 1 so a sum of fractions that lands a hair short of 1.0
            // still removes the step.
            if (step.wear >= 0.999999999D) {
                remove(step.id, false);
            }
        }
        thin(tick);
        enforceCaps(rules);
    }

    /**
     * Drops a step at least 600 ticks old that lies almost on the straight line between its
     * neighbours in the same segment, linking the neighbours directly.
     */
    private void thin(long tick) {
        for (Step middle : List.copyOf(steps.values())) {
            long age = tick - middle.born;
            if (age < 600L) continue;
            Step before = steps.get(middle.previous);
            Step after = steps.get(middle.next);
            if (before == null || after == null
                    || before.segment != middle.segment || after.segment != middle.segment) continue;

            // Allowed neighbour spacing grows with age: 2 below 2400 ticks, 4 below 6000, 8 after
            // that.
            double span = age < 2400L ? 2.0D : age < 6000L ? 4.0D : 8.0D;
            double dx = after.x - before.x;
            double dz = after.z - before.z;
            double gap = dx * dx + dz * dz;
            // Skips coincident neighbours, neighbours farther apart than the span, and a vertical
            // change over 1.
            if (gap < 1.0E-6D || gap > span * span || Math.abs(after.y - before.y) > 1.0D) continue;
            double ax = middle.x - before.x;
            double az = middle.z - before.z;
            double bx = after.x - middle.x;
            double bz = after.z - middle.z;
            double lengths = Math.sqrt((ax * ax + az * az) * (bx * bx + bz * bz));
            // Dot product over the length product is the cosine of the turn; 0.966 allows about 15
            // degrees.
            if (lengths < 1.0E-6D || (ax * bx + az * bz) / lengths < 0.966D) continue;
            // Projection is the fraction along before to after; the middle must fall strictly
            // inside it and within 0.125 (0.015625 squared) of the line horizontally and
            // vertically: before (0,0), after (2,0), middle (1,0.1) gives 0.5 and offset squared
            // 0.01, so it is removed.
            double projection = (ax * dx + az * dz) / gap;
            double offX = ax - projection * dx;
            double offZ = az - projection * dz;
            if (projection <= 0.0D || projection >= 1.0D
                    || offX * offX + offZ * offZ > 0.015625D
                    || Math.abs(middle.y - (before.y + projection * (after.y - before.y))) > 0.125D) continue;
            remove(middle.id, true);
        }
    }

    public List<Track> nearby(
            String dimension, double x, double y, double z, double range, int limit) {
        return nearby(dimension, x, y, z, range, limit, Long.MIN_VALUE);
    }

    /**
     * Gathers steps from every cell overlapping the cube of half-side range, keeps those born at
     * or after minBorn with a contact in range, orders them by closest contact then its id, and
     * adds whole steps.
     */
    public List<Track> nearby(
            String dimension, double x, double y, double z, double range, int limit, long minBorn) {
        // A non-positive limit or a negative or non-finite range gives an empty list.
        if (limit <= 0 || range < 0 || !Double.isFinite(range)) return List.of();
        Set<Long> candidates = new HashSet<>();
        for (int bx = section(x - range); bx <= section(x + range); bx++) {
            for (int by = section(y - range); by <= section(y + range); by++) {
                for (int bz = section(z - range); bz <= section(z + range); bz++) {
                    Set<Long> ids = spatial.get(new Cell(dimension, bx, by, bz));
                    if (ids != null) candidates.addAll(ids);
                }
            }
        }
        Comparator<Track> nearest = Comparator.comparingDouble(
                        (Track track) -> track.distanceSquared(x, y, z))
                .thenComparingLong(Track::id);
        List<Candidate> groups = new ArrayList<>();
        for (long id : candidates) {
            Step step = steps.get(id);
            // Never null, because remove clears a step from every cell it was indexed in.
            if (step.born < minBorn) continue;
            double distance = Double.POSITIVE_INFINITY;
            long nearestId = Long.MAX_VALUE;
            int count = 0;
            for (Track track : step.contacts) {
                double d = track.distanceSquared(x, y, z);
                if (d > range * range) continue;
                count++;
                if (d < distance || d == distance && track.id() < nearestId) {
                    distance = d;
                    nearestId = track.id();
                }
            }
            if (count > 0) groups.add(new Candidate(step, distance, nearestId, count));
        }
        groups.sort(Comparator.comparingDouble(Candidate::distance)
                .thenComparingLong(Candidate::nearestId));

        // Whole steps only: a step whose contacts would overflow the limit is skipped.
        List<Track> result = new ArrayList<>(Math.min(limit, contactCount));
        for (Candidate group : groups) {
            // With limit 5 and steps of 3, 3 and 2 in-range contacts, the first and third are
            // taken and the second is skipped.
            if (result.size() + group.count() > limit) continue;
            // Applies pending wear, age and next-link updates before the tracks are returned.
            group.step().refresh();
            for (Track track : group.step().contacts) {
                if (track.distanceSquared(x, y, z) <= range * range) result.add(track);
            }
        }
        // Final order across all taken steps is by distance, then track id.
        result.sort(nearest);
        return List.copyOf(result);
    }

    public void removeIf(Predicate<Track> predicate) {
        for (Step step : List.copyOf(steps.values())) {
            // A single matching contact removes the whole step, without bridging its neighbours.
            if (step.contacts.stream().anyMatch(predicate)) remove(step.id, false);
        }
    }

    /**
     * With bridge set the neighbours are linked to each other; otherwise both lose the link and
     * the chain splits.
     */
    private void remove(long id, boolean bridge) {
        Step step = steps.remove(id);
        if (step == null) return;
        Step before = steps.get(step.previous);
        Step after = steps.get(step.next);
        if (before != null) {
            before.next = bridge && after != null ? after.id : 0L;
            // Only the predecessor is marked dirty, since refresh passes only the next id to its
            // tracks.
            before.dirty = true;
        }
        if (after != null) {
            after.previous = bridge && before != null ? before.id : 0L;
        }
        LinkedHashSet<Long> ids = sources.get(step.source);
        ids.remove(id);
        if (ids.isEmpty()) sources.remove(step.source);
        // The two-argument remove clears the tail only if it still points at this step.
        tails.remove(step.source, id);
        for (Cell cell : step.cells) {
            Set<Long> indexed = spatial.get(cell);
            indexed.remove(id);
            if (indexed.isEmpty()) spatial.remove(cell);
        }
        contactCount -= step.contacts.size();
    }

    public int size() {
        return contactCount;
    }

    public int stepCount() {
        return steps.size();
    }

    public int bucketCount() {
        return spatial.size();
    }

    public void clear() {
        steps.clear();
        sources.clear();
        tails.clear();
        spatial.clear();
        // Counters restart, so ids are reused after a clear.
        nextSegment = nextStep = nextId = 0L;
        contactCount = 0;
    }

    private static int section(double value) {
        // Floor keeps negatives in the right cell: -0.5 maps to -1, 15.9 to 0.
        return (int) Math.floor(value / 16.0D);
    }

    private record Candidate(Step step, double distance, long nearestId, int count) {}

    private record Cell(String dimension, int x, int y, int z) {
        static Cell at(String dimension, double x, double y, double z) {
            return new Cell(dimension, section(x), section(y), section(z));
        }
    }

    static final class Step {
        final long id;
        final long segment;
        final long born;
        final double wearRate;
        final UUID source;
        final String dimension;
        final double x;
        final double y;
        final double z;
        /**
         * Replaced, never mutated, when refresh applies pending changes.
         */
        List<Track> contacts;
        final Set<Cell> cells;
        long previous;
        long next;
        /**
         * Tick of the last wear update; starts at born.
         */
        long aged;
        double wear;
        double ageProgress;
        /**
         * Set whenever wear, age or the next link change and the contacts have not yet been
         * refreshed.
         */
        boolean dirty;

        Step(long id, long segment, long previous, UUID source, String dimension,
                double x, double y, double z, long born, List<Track> contacts, double wearRate) {
            this.id = id;
            this.segment = segment;
            this.previous = previous;
            this.source = source;
            this.dimension = dimension;
            this.wearRate = wearRate;
            this.x = x;
            this.y = y;
            this.z = z;
            this.born = born;
            this.aged = born;
            this.contacts = List.copyOf(contacts);
            this.cells = new HashSet<>();
            for (Track track : contacts) {
                cells.add(Cell.at(dimension, track.x(), track.y(), track.z()));
            }
        }

        void refresh() {
            if (!dirty) return;
            contacts = contacts.stream()
                    .map(track -> track.observed(wear, ageProgress, next))
                    .toList();
            dirty = false;
        }
    }
}
