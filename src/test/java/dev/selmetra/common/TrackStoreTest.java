/*
 * Exercises TrackStore directly with small fixed TrackRules, adding one-contact steps through
 * helper methods and reading back which step numbers survive. Each test drives the store's clock
 * itself by calling age with a rising tick and a predicate that picks the tracks counted as wet,
 * so wear, age, thinning and eviction happen only at those calls. The helpers place steps in
 * dimension "o" unless told otherwise, and all and steps read the store back through one nearby
 * query around the origin, which the tests treat as the whole dimension.
 */
package dev.selmetra.common;

import static org.junit.jupiter.api.Assertions.*;

import dev.selmetra.common.TrackStore.Contact;
import java.util.*;
import org.junit.jupiter.api.Test;

class TrackStoreTest {
    /**
     * Three distinct source ids; caps and segment chaining are counted per source.
     */
    static final UUID A = new UUID(0, 1), B = new UUID(0, 2), C = new UUID(0, 3);
    final TrackStore store = new TrackStore();

    /**
     * Only the lifetime, the per-source and global caps and whether player tracks are kept vary
     * between tests; the other arguments stay fixed, and the 17-contact refusal in the caps test
     * depends on them as given.
     */
    static TrackRules rules(int lifetime, int perSource, int global, boolean players) {
        return new TrackRules(lifetime, 3, perSource, global, 1, 16, 16, players, TrackRules.Mode.VISIBLE, Set.of(), 0, 0);
    }

    /**
     * A single contact at y 0 with fixed size and PAW shape, placed at the step's own position by
     * step.
     */
    static Contact at(double x, double z) { return new Contact(x, 0, z, 0, 0.3f, 0.3f, Track.Shape.PAW, true); }

    /**
     * Returns the first track addStep hands back; with one contact each test expects exactly that
     * one, even when the store does not keep it.
     */
    Track step(UUID src, String dim, double x, double z, long tick, TrackRules r, boolean light, Track.Kind kind) {
        return store.addStep(src, dim, "e", x, 0, z, 0, kind, List.of(at(x, z)), tick, r, Track.Gait.WALKING, light).get(0);
    }

    Track step(UUID src, double x, double z, long tick, TrackRules r) { return step(src, "o", x, z, tick, r, false, Track.Kind.ANIMAL); }

    List<Track> all(String dim) { return store.nearby(dim, 0, 0, 0, 20, 100); }

    /**
     * Step numbers count up from 1 in adding order, so these sorted lists name exactly which adds
     * survived.
     */
    List<Long> steps() { return all("o").stream().map(Track::step).sorted().toList(); }

    /**
     * Matches coordinates exactly and throws when the track is gone, so a find on an evicted step
     * fails the test.
     */
    Track find(double x, double z) { return all("o").stream().filter(t -> t.x() == x && t.z() == z).findFirst().orElseThrow(); }

    @Test
    void wearFollowsWeatherAndLightRateAndAgeCountsFromBirth() {
        // A lifetime of 1000 ticks makes each dry, unlit 100-tick interval add 0.1 wear: A gets
        // 0.1 then 0.3 wet for 0.4, B 0.2 twice for 0.4, while A's age is 200/1000 whatever its
        // rate.
        TrackRules r = rules(1000, 100, 100, true);
        step(A, 1, 0, 0, r);
        step(B, "o", 2, 0, 0, r, true, Track.Kind.ANIMAL);
        step(C, 3, 0, 0, r);
        store.age(100, r, t -> false);
        store.age(200, r, t -> t.x() == 1); // only A wet: 3x
        assertEquals(0.4, find(1, 0).wear(), 1e-12);
        assertEquals(0.4, find(2, 0).wear(), 1e-12); // light: 2x
        assertEquals(0.2, find(1, 0).ageProgress(), 1e-12);
        // B, at double rate, reaches full wear by 500; A, ahead after its wet interval, goes
        // before C, so only C, step 3, is left after 900.
        for (long t = 300; t <= 900; t += 100) {
            store.age(t, r, x -> false);
            if (t == 500) assertEquals(List.of(1L, 3L), steps());
        }
        assertEquals(List.of(3L), steps());
        store.age(1000, r, x -> false); // ten 0.1 additions sum just under 1
        // The store must be empty at the lifetime's end although the wear sum stays below 1.
        assertEquals(0, store.stepCount());
    }

    @Test
    void capsEvictOldestOfSourceThenOfLargestSourceAndDropPlayers() {
        // Per-source cap 3 and global cap 5: A's fourth step evicts A's step 1.
        TrackRules r = rules(1000, 3, 5, true);
        for (int i = 1; i <= 4; i++) step(A, i, 0, i, r);
        assertEquals(List.of(2L, 3L, 4L), steps());
        for (int i = 5; i <= 7; i++) step(B, i, 0, i, r);
        assertEquals(List.of(3L, 4L, 5L, 6L, 7L), steps()); // tie: older oldest step loses
        // B's fourth step breaks B's own cap, so B's oldest, step 5, goes rather than anything of
        // A.
        step(B, 8, 0, 8, r);
        assertEquals(List.of(3L, 4L, 6L, 7L, 8L), steps());
        // With players kept and room for 10, C's player step 9 is stored.
        step(C, "o", 9, 0, 9, rules(1000, 3, 10, true), false, Track.Kind.PLAYER);
        TrackRules noPlayers = rules(1000, 3, 10, false);
        assertNotNull(step(C, "o", 10, 0, 10, noPlayers, false, Track.Kind.PLAYER));
        assertEquals(6, store.stepCount()); // returned, not stored
        // Reapplying caps under rules without players drops the already stored player step 9.
        store.enforceCaps(noPlayers);
        assertEquals(List.of(3L, 4L, 6L, 7L, 8L), steps());
        // Seventeen contacts are refused outright under these rules; this shorter addStep form
        // takes no gait or light.
        assertThrows(IllegalArgumentException.class, () -> store.addStep(A, "o", "e", 0, 0, 0, 0,
                Track.Kind.ANIMAL, Collections.nCopies(17, at(0, 0)), 1, r));
    }

    @Test
    void stepsChainWithinDimensionForwardInTime() {
        TrackRules r = rules(1000, 100, 100, true);
        // Two steps of A in one dimension, the second at a later tick, share a segment and link
        // step 1 to step 2.
        long first = step(A, 1, 0, 0, r).segment();
        assertEquals(first, step(A, 2, 0, 10, r).segment());
        assertEquals(2, find(1, 0).nextStep());
        long other = step(A, "n", 3, 0, 20, r, false, Track.Kind.ANIMAL).segment();
        // Tick 15 is earlier than the 20 before it, so this step starts its own segment instead of
        // joining backwards.
        long late = step(A, "n", 4, 0, 15, r, false, Track.Kind.ANIMAL).segment();
        assertEquals(3, Set.of(first, other, late).size());
        // A step made through add, though later at tick 30, is expected not to join late's
        // segment.
        assertNotEquals(late, store.add(A, "n", "e", 5, 0, 0, 0, 1, 1, Track.Kind.ANIMAL, Track.Shape.PAW, true, 30, r).segment());
    }

    @Test
    void thinningDropsOldAlignedMiddlesAndBridgesTheChain() {
        // The huge lifetime keeps wear out of the way, so only thinning removes steps; A's middle
        // lies on the line between neighbours 2 apart, B's is off it and C's neighbours are 3
        // apart.
        TrackRules r = rules(1_000_000, 100, 100, true);
        double[][] line = {{0, 0}, {1, 0}, {2, 0}}, off = {{0, 5}, {1, 5.13}, {2, 5}}, far = {{0, 10}, {1.5, 10}, {3, 10}};
        for (double[] p : line) step(A, p[0], p[1], 0, r);
        for (double[] p : off) step(B, p[0], p[1], 0, r); // middle 0.13 off the line
        for (double[] p : far) step(C, p[0], p[1], 0, r); // neighbours 3 apart
        store.age(599, r, t -> false);
        assertEquals(9, store.stepCount());
        // At age 600 only A's middle, step 2, is thinned, and step 1 now links straight to step 3.
        store.age(600, r, t -> false);
        assertEquals(List.of(1L, 3L, 4L, 5L, 6L, 7L, 8L, 9L), steps());
        assertEquals(3, find(0, 0).nextStep());
        store.age(2399, r, t -> false);
        assertEquals(8, store.stepCount());
        // By 2400 the wider-spaced C is thinned too, dropping step 8 and linking step 7 to 9,
        // while B's off-line middle still stays.
        store.age(2400, r, t -> false);
        assertEquals(List.of(1L, 3L, 4L, 5L, 6L, 7L, 9L), steps());
        assertEquals(9, find(0, 10).nextStep());
    }
}
