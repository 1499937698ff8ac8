/*
 * Exercises the static helpers of ScentLine, imported whole: strength fading, grouping tracks into
 * steps, linking steps, and building and clearing paths. Obstacles are faked by boxes, a Surface
 * that returns the vertical span of each box crossing the segment's bounds grown by the width and
 * overlapping the floor-to-ceiling range. Obstacles are therefore axis-aligned blocks, and post
 * builds thin ones across the path.
 */
package dev.selmetra.common;

import static dev.selmetra.common.ScentLine.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import org.junit.jupiter.api.Test;

class ScentLineTest {
    /**
     * A Step at height 0 whose last two fields are fixed at 1 and 0.
     */
    static Step at(long step, double x, double z, float yaw, long next) { return new Step(step, x, 0, z, yaw, next, 1, 0); }

    /**
     * A paw track whose step fields come from step, with step + 1 in the slot after 1.
     */
    static Track tr(long id, long step, double x, double wear, boolean light) {
        return new Track(id, new UUID(0, 0), "o", "e", x, 0, 0, 0, 1, 1, Track.Kind.ANIMAL, Track.Shape.PAW,
                true, 0, wear, step, 1, step + 1, 7, 0, Track.Gait.WALKING, light);
    }

    // boxes {x0, x1, z0, z1, bottom, top} near a segment grown by the width
    static Surface boxes(double[]... boxes) {
        return (ax, az, bx, bz, w, floor, ceiling) -> {
            List<Span> out = new ArrayList<>();
            for (double[] b : boxes) if (b[0] < Math.max(ax, bx) + w && b[1] > Math.min(ax, bx) - w
                    && b[2] < Math.max(az, bz) + w && b[3] > Math.min(az, bz) - w && b[5] > floor && b[4] < ceiling) {
                out.add(new Span(b[4], b[5]));
            }
            return out;
        };
    }

    /**
     * A block from x0 to x1, spanning z -0.5 to 0.5, standing from 0 up to top.
     */
    static double[] post(double x0, double x1, double top) { return new double[] {x0, x1, -0.5, 0.5, 0, top}; }

    @Test
    void strengthFadesOverFreshPeriod() {
        // Strength 0.8 at tick 600 halves to 0.4, and 2 at tick 0 comes out as 1. It stays above 0
        // until FRESH_TICKS, where it is exactly 0.
        assertEquals(0.4, strength(0.8, 600), 1e-12);
        assertEquals(1.0, strength(2, 0), 1e-12);
        assertTrue(strength(1, FRESH_TICKS - 1) > 0);
        assertEquals(0, strength(1, FRESH_TICKS));
    }

    @Test
    void stepsGroupContactsAnchoredOnLowestId() {
        // Tracks 5 and 8 share step 7 and merge into one Step at the x of the lower id. Track 11
        // gets 0 from the function and yields no step. The output is ordered by step, not by
        // input.
        var out = steps(List.of(tr(8, 7, 2, 0.1, true), tr(5, 7, 1, 0.4, false), tr(9, 2, 3, 1.5, false), tr(11, 9, 4, 0, false)),
                t -> t.id() == 11 ? 0 : t.id() / 10.0);
        assertEquals(List.of(new Step(2, 3, 0, 0, 7, 3, 0.9, 1.0), new Step(7, 1, 0, 0, 7, 8, 0.5, 0.1)), out);
    }

    @Test
    void linksAndUnlinkedPathsFollowRangeAndYaw() {
        Step from = at(1, 0, 0, 90, 2);
        // A next of 0 finds no link even though the map has step 0.
        assertNull(linked(at(1, 0, 0, 90, 0), Map.of(0L, from)));
        assertNotNull(linked(from, Map.of(2L, at(2, 8, 0, 0, 0)))); // exactly at range
        // At 8.01 blocks the link fails.
        assertNull(linked(from, Map.of(2L, at(2, 8.01, 0, 0, 0))));
        // With no next step, yaw 90 sends the path REACH blocks toward -x at the full RISE.
        Path ahead = path(from, null);
        assertEquals(-REACH, ahead.x1(), 1e-9);
        assertEquals(0, ahead.z1(), 1e-9);
        assertEquals(RISE, ahead.rise());
        // A step 0.5 away gives a rise of 0.2. At 0.0005 the steps nearly coincide and no path is
        // made.
        assertEquals(0.2, path(from, at(2, 0, 0.5, 0, 0)).rise(), 1e-12);
        assertNull(path(from, at(2, 0, 0.0005, 0, 0)));
    }

    @Test
    void archLiftsLinkedLineClearOfObstaclesOrGivesUp() {
        // A four-block linked path; with no obstacles, clear returns the same instance.
        Path p = path(at(1, 0, 0, 0, 2), at(2, 4, 0, 0, 0));
        assertSame(p, clear(p, boxes()));
        for (double[] post : List.of(post(1.8, 2.2, 0.5), post(0.9, 1.1, 0.5), post(2.9, 3.1, 0.5))) {
            Path a = clear(p, boxes(post));
            assertEquals(LIFT, a.at(0)[1], 1e-12); // an off-centre hump leaves the ends in place
            assertEquals(LIFT, a.at(1)[1], 1e-12);
            // Across the post widened by SIDE on each side, the arch without bob and SPECK must
            // stay CLEARANCE above the post top, sampled in steps of 1/1024.
            for (double u = (post[0] - SIDE) / 4; u < (post[1] + SIDE) / 4; u += 1.0 / 1024) {
                assertTrue(a.at(u)[1] - BOB * Math.sin(Math.PI * u) - SPECK >= post[5] + CLEARANCE - 1e-6);
            }
            assertEquals((post[0] + post[1]) / 8, a.peak(), 0.05); // the hump tops out over the post
        }
        assertNull(clear(p, boxes(post(3.9, 4.1, 0.5)))); // blocked at the end
        assertNull(clear(p, boxes(post(1.8, 2.2, 3)))); // beyond the rise cap
        assertNull(clear(new Path(0, 0, 0, 0.3, 0.2, 0, 0.12, 0.5, true), boxes())); // one segment, beyond a step
    }

    @Test
    void cutEndsUnlinkedLineBeforeWall() {
        Path p = path(at(1, 0, 0, 0, 0), null); // toward +z
        Surface wall = boxes(new double[] {-1, 1, 0.7, 0.9, 0, 1});
        Path c = clear(p, wall);
        assertTrue(c.length() >= MIN_DRIFT && c.z1() < 0.7 - SPECK);
        // A cut path keeps its rise at 0.4 of its length, and clearing it again changes nothing.
        assertEquals(0.4 * c.length(), c.rise(), 1e-12);
        assertSame(c, clear(c, wall));
        // A nearer wall, starting at z 0.4, leaves no path at all.
        assertNull(clear(p, boxes(new double[] {-1, 1, 0.4, 0.6, 0, 1})));
        assertSame(p, clear(p, boxes(new double[] {-1, 1, 0.7, 0.9, -1, FINE}))); // a sixteenth step is no wall
    }
}
