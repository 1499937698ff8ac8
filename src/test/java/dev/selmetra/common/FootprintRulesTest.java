/*
 * Pins the rules of FootprintMerge and FootprintMesh on small hand-built tracks. It covers which
 * of two tracks owns shared floor, how Pairs links neighbours and keeps links between builds, how
 * faces are cut, packed or fall back near a neighbour, and how relief pieces tile a shape. The
 * helpers tr and at fix every other Track field, so only position, yaw, size, side, birth, wear
 * and the light flag vary. One Pairs object is reused across build calls inside a test, so the
 * order of those calls matters.
 */
package dev.selmetra.common;

import static org.junit.jupiter.api.Assertions.*;

import dev.selmetra.common.FootprintMerge.*;
import dev.selmetra.common.FootprintMesh.Tone;
import java.util.*;
import org.junit.jupiter.api.Test;

class FootprintRulesTest {
    /**
     * The owner UUID is zeroed, size fills both width and length, id is passed again in two later
     * slots, and the gait is always walking.
     */
    static Track tr(long id, double x, double y, float yaw, float size, boolean left, long born, double wear, boolean light) {
        return new Track(id, new UUID(0, 0), "o", "e", x, y, 0, yaw, size, size, Track.Kind.ANIMAL,
                Track.Shape.BLOCK, left, born, wear, id, id, 0, yaw, 0, Track.Gait.WALKING, light);
    }

    /**
     * A unit track at (x, 0) with yaw 0, on the left, born at tick 0 and not light, so two of
     * these differ only by id and wear.
     */
    static Track at(long id, double x, double wear) { return tr(id, x, 0, 0, 1, true, 0, wear, false); }

    /**
     * Uses absolute polygon areas, so winding direction never changes the sum; a null tone sums
     * every face.
     */
    static double area(List<Face> faces, Tone tone) {
        return faces.stream().filter(f -> tone == null || f.tone() == tone)
                .mapToDouble(f -> Math.abs(FootprintMerge.area(f.points()))).sum();
    }

    /**
     * Checks both orders, so a tie or a symmetric rule fails.
     */
    static void owner(Track w, Track l) {
        assertTrue(FootprintMerge.wins(w, l));
        assertFalse(FootprintMerge.wins(l, w));
    }

    @Test
    void ownerIsClearerByHalvedLightThenLessWornNewerHigherId() {
        // Each line isolates one rule. A plain track at wear 0.3 beats a light one at wear 0. At
        // wear 1.0 against 1.5 the less worn track wins. A birth at tick 10 beats tick 0 even
        // against a higher id. With everything equal, id 8 beats id 7.
        owner(at(2, 0, 0.3), tr(1, 0, 0, 0, 1, true, 0, 0, true));
        owner(at(3, 0, 1.0), at(4, 0, 1.5)); // both invisible
        owner(tr(5, 0, 0, 0, 1, true, 10, 0, false), at(6, 0, 0));
        owner(at(8, 0, 0), at(7, 0, 0));
    }

    @Test
    void pairsJoinAboveJoinStayDownToLeaveAndRelinkFromCache() {
        var pairs = new Pairs();
        Track a = at(1, 0, 0);
        // With no earlier link, a partner this worn cannot start one.
        assertTrue(pairs.build(List.of(a, at(2, 0, 0.92)), 1).isEmpty()); // opacity ~0.097
        // Both fresh, so track 1's list holds track 2 with flag true.
        assertEquals(List.of(new Link(2, true)), pairs.build(List.of(a, at(2, 0, 0)), 1).get(1L));
        // The same worn partner as the first build now keeps the link made on the previous call,
        // and each side's link carries a different flag.
        var kept = pairs.build(List.of(a, at(2, 0, 0.92)), 1);
        assertEquals(List.of(new Link(2, false)), kept.get(1L));
        assertEquals(List.of(new Link(1, true)), kept.get(2L));
        // At wear 0.95 even a kept link is dropped.
        assertTrue(pairs.build(List.of(a, at(2, 0, 0.95)), 1).isEmpty());
    }

    @Test
    void pairsSkipHeightGapsAndOversizeCapPartnersAndRebuildOnResize() {
        var pairs = new Pairs(); // new ids per case: the selection is cached per id set
        // Identical tracks 0.05 apart in height do not pair.
        assertTrue(pairs.build(List.of(at(1, 0, 0), tr(2, 0, 0.05, 0, 1, true, 0, 0, false)), 1).isEmpty());
        // A size of 17 prevents a pair even at the same spot.
        assertTrue(pairs.build(List.of(at(3, 0, 0), tr(4, 0, 0, 0, 17, true, 0, 0, false)), 1).isEmpty());
        // Ten coincident tracks could each list nine partners; the longest list is capped at
        // exactly MAX_PARTNERS.
        List<Track> crowd = new ArrayList<>();
        for (long id = 11; id <= 20; id++) crowd.add(at(id, 0, 0));
        assertEquals(FootprintMerge.MAX_PARTNERS, pairs.build(crowd, 1).values().stream().mapToInt(List::size).max().getAsInt());
        // Tracks 0.9 apart pair at 1 but not at 0.5. The ids repeat, so the second build must not
        // reuse the cached selection.
        List<Track> two = List.of(at(21, 0, 0), at(22, 0.9, 0));
        assertEquals(2, pairs.build(two, 1).size());
        assertTrue(pairs.build(two, 0.5).isEmpty());
    }

    @Test
    void winningNeighbourCutsItsOverlapAndShadeFacesSouthInAnyFrame() {
        // The neighbour sits half a block off in both x and z, so it covers one quarter of the
        // unit track at x 10.
        Track near = new Track(2, new UUID(0, 0), "o", "e", 10.5, 0, 0.5, 0, 1, 1, Track.Kind.ANIMAL, Track.Shape.BLOCK, true, 0, 0);
        // All four side and yaw cases must give the same area, clear the same quadrant and shade
        // the same side.
        for (boolean left : new boolean[] {true, false}) for (float yaw : new float[] {0, 90}) {
            Result r = FootprintMerge.faces(tr(1, 10, 0, yaw, 1, left, 0, 0, false), 1, 1, 0, false, List.of(new Neighbour(near, true)));
            assertTrue(r.merged());
            // The unit footprint minus the quarter the winner takes leaves 0.75.
            assertEquals(0.75, area(r.faces(), null), 1e-6);
            for (Face f : r.faces()) {
                double m = f.lip() ? -1.0 / 32 : 0, z = 0; // lip under the half-texel margin turned floor
                for (var p : f.points()) {
                    // No point may fall inside the quadrant the neighbour covers; lip faces are
                    // allowed to reach m.
                    assertFalse(p.x() > m + 1e-6 && p.z() > m + 1e-6);
                    z += p.z();
                }
                if (f.lip()) assertEquals(f.tone() == Tone.SHADOW, z < 0); // shade falls on the -z side
            }
        }
    }

    @Test
    void losingNeighbourPacksFloorAndPieceCapFallsBack() {
        Track self = at(1, 0, 0);
        var near = List.of(new Neighbour(at(2, 0.53, 0), false)); // edge off the texel lines
        // A cap of 10 000 never forces a fallback, so the full merge keeps the whole unit area.
        var full = FootprintMerge.faces(self, 1, 1, 0, false, near, 10_000).faces();
        assertEquals(1, area(full, null), 1e-6);
        double packed = area(full, Tone.PACKED);
        // Packed floor covers a narrow band just under half the footprint, and every packed point
        // lies past x 0.03.
        assertTrue(packed > 0.44 && packed < 0.47 + 1e-9);
        full.stream().filter(f -> f.tone() == Tone.PACKED).forEach(f -> f.points().forEach(p -> assertTrue(p.x() > 0.03 - 1e-6)));
        // A cap of 0 forces the fallback, and its faces equal those built with no neighbours at
        // all.
        var plain = FootprintMerge.faces(self, 1, 1, 0, false, near, 0);
        assertFalse(plain.merged());
        assertEquals(FootprintMerge.faces(self, 1, 1, 0, false, List.of()).faces(), plain.faces());
        // Raising the cap from 0 finds the smallest cap that merges. That cap stays below the full
        // piece count, and the result drops packing.
        int cap = 0;
        Result r;
        while (!(r = FootprintMerge.faces(self, 1, 1, 0, false, near, cap)).merged()) cap++;
        assertTrue(cap < full.size());
        assertEquals(0, area(r.faces(), Tone.PACKED)); // retry without packing
        // The overload taking 3 and true still covers the unit area and gives every face a cell.
        var eroded = FootprintMerge.faces(self, 1, 1, 3, true, near).faces();
        assertEquals(1, area(eroded, null), 1e-6);
        assertTrue(eroded.stream().allMatch(f -> f.cell() != null));
    }

    @Test
    void reliefTilesOccupiedCellsAndOppositeLipsNeverMeet() {
        // Four shadow tones for the relief overload that takes an array.
        Tone[] dark = {Tone.SHADOW, Tone.SHADOW, Tone.SHADOW, Tone.SHADOW};
        for (Track.Shape s : Track.Shape.values()) {
            int cells = 0;
            // Counts the shape's occupied cells on its 8 by 8 grid.
            for (int x = 0; x < 8; x++) for (int z = 0; z < 8; z++) if (FootprintMesh.occupied(s, x, z)) cells++;
            double sum = 0;
            for (var p : FootprintMesh.relief(s, 0.25, 0.25, Tone.SHADOW, Tone.LIGHT, Tone.SHADOW, Tone.LIGHT)) {
                sum += (p.x2() - p.x1()) * (p.z2() - p.z1());
            }
            // The relief pieces exactly tile the occupied cells, since each cell is 1/64 of the
            // unit square.
            assertEquals(cells / 64.0, sum, 1e-9);
            var one = FootprintMesh.relief(s, 1, 1, dark);
            assertTrue(one.stream().anyMatch(p -> p.tone() == Tone.FLOOR));
            // Arguments 0 and NaN must give the same pieces as 1 and 1, which always include
            // floor.
            assertEquals(one, FootprintMesh.relief(s, 0, Double.NaN, dark));
        }
    }
}
