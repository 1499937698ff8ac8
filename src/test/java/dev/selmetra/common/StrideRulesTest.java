/*
 * Covers the static pace, running and ground helpers of Stride, and the Footfalls buffer that
 * groups foot contacts into committed steps. c builds a paw contact, n repeats one contact count
 * times, and step feeds a tick's contacts to footfall with the first contact's x as the body
 * position. Footfalls keeps buffered and recent contacts across calls, so each test's sequence of
 * ticks is what is checked.
 */
package dev.selmetra.common;

import static dev.selmetra.common.Stride.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.selmetra.common.TrackStore.Contact;
import java.util.*;
import org.junit.jupiter.api.Test;

class StrideRulesTest {
    static final Track.Gait W = Track.Gait.WALKING;

    static Contact c(double x, double y, double z, float yaw, float w, float l) {
        return new Contact(x, y, z, yaw, w, l, Track.Shape.PAW, true);
    }

    static List<Contact> n(int count, double x) { return Collections.nCopies(count, c(x, 0, 0, 0, 0.2f, 0.2f)); }

    static List<Footfalls.Committed> step(Footfalls f, long tick, List<Contact> cs, Track.Gait g) {
        return f.footfall(tick, cs.get(0).x(), 0, 0, 0, cs, g, false);
    }

    @Test
    void pacesClampToFootAndCap() {
        assertEquals(1.05, walkPace(2, 0.6, 1, 1.0), 1e-12); // foot plus margin beats the body's 0.9
        assertEquals(MAX_PACE, walkPace(1, 1, 1, 5)); // foot beyond the cap
        // lightPace gives 0.63 for 0.9 and 0.5, and returns the first argument when the second is
        // larger.
        assertEquals(0.63, lightPace(0.9, 0.5), 1e-12);
        assertEquals(0.5, lightPace(0.5, 0.7), 1e-12);
    }

    @Test
    void runningBySprintFlagOrSpeedWithHysteresis() {
        assertTrue(running(true, true, false, false, 0, 0, false));
        assertFalse(running(false, false, true, true, 99, 1, false)); // sprinting mount: flag only
        assertFalse(running(false, false, false, false, 5, 0, false)); // no expected speed
        double e = 2.16 * 0.25, m = 2.16 * 0.5; // squared attribute unridden, linear ridden
        // Each row is speed, ridden, already running, then expected. Unridden, starting needs
        // above 1.3 times e, while staying only needs 1.2. Ridden, the bounds are 0.75 and 0.65
        // times m.
        double[][] cases = {{1.35 * e, 0, 0, 1}, {1.3 * e, 0, 0, 0}, {1.2 * e, 0, 1, 1}, {1.15 * e, 0, 1, 0},
                {0.75 * m, 1, 0, 1}, {0.7 * m, 1, 0, 0}, {0.65 * m, 1, 1, 1}, {0.6 * m, 1, 1, 0}};
        for (double[] k : cases) assertEquals(k[3] == 1, running(false, false, k[1] == 1, false, k[0], 0.5, k[2] == 1));
    }

    @Test
    void restTakesNearestSupportedProbeOncePerColumnAndRoutesCheckBetween() {
        int[] calls = {0}; // support only at x in [-1, 0): column (0,-1) must not shadow (-1,-1)
        double[] at = rest(0.1, 5, -0.5, 0.3, (x, y, z) -> ++calls[0] > 0 && Math.floor(x) == -1);
        // Exactly one probe per column, and the rest point moves x into the supported column.
        assertEquals(2, calls[0]);
        assertArrayEquals(new double[] {0.1 - 0.1495, 5, -0.5}, at, 1e-12);
        assertNull(rest(0.1, 5, -0.5, 0.3, (x, y, z) -> false));
        // gap has no ground between x 1.0 and 1.05, so a route from 0 to 2 is broken.
        Ground gap = (x, y, z) -> x < 1.0 || x > 1.05;
        assertFalse(continuousRoute(0, 0, 0.5, 2, 0, 0.5, 0, gap));
        assertTrue(continuousRoute(0, 0, 0.5, 2, 0, 0.5, 0, (x, y, z) -> true));
    }

    @Test
    void footfallsCommitPairsAfterCooldownAndSplitOnGaitOrOverflow() {
        // A lone first contact commits nothing. Three ticks later, two more commit with it, and
        // the step takes the earliest birth.
        Footfalls f = new Footfalls();
        assertTrue(step(f, 100, n(1, 0), W).isEmpty());
        var k = step(f, 103, n(2, 1), W).get(0);
        assertEquals(List.of(100L, 103L, 103L), k.contacts().stream().map(Contact::born).toList());
        assertEquals(100, k.born());
        step(f, 105, n(1, 0), W);
        assertTrue(step(f, 107, n(1, 0), W).isEmpty()); // 4 ticks after the commit
        // The contacts from ticks 105, 107 and 109 commit together.
        assertEquals(3, step(f, 109, n(1, 0), W).get(0).contacts().size());
        step(f, 120, n(1, 0), W);
        // Switching to running commits the buffered walking contact with its own gait.
        assertEquals(List.of(W), step(f, 121, n(1, 0), Track.Gait.RUNNING).stream().map(Footfalls.Committed::gait).toList());
        // idle at 130 returns nothing, while at 131 it releases the running contact from tick 121.
        assertNull(f.idle(130));
        assertEquals(Track.Gait.RUNNING, f.idle(131).gait());
        // Ten buffered contacts plus seven more commit the ten on overflow, and flush releases the
        // seven.
        step(f, 140, n(10, 0), W);
        assertEquals(10, step(f, 141, n(7, 0), W).get(0).contacts().size());
        assertEquals(7, f.flush(142).contacts().size());
    }

    @Test
    void overlapUsesRotatedRectanglesAndRecentKeepsTwoSteps() {
        Contact bar = c(0, 0, 0, 0, 1, 0.2f), diamond = c(0, 0, 0, 45, 1, 1);
        // A bar crossed by its own quarter turn overlaps at the centre.
        assertTrue(Footfalls.overlap(bar, c(0, 0, 0, 90, 1, 0.2f)));
        assertFalse(Footfalls.overlap(bar, c(0, 0.6, 0, 90, 1, 0.2f)));
        assertFalse(Footfalls.overlap(bar, c(0.65, 0, 0, 90, 1, 0.2f))); // yaw in degrees
        assertFalse(Footfalls.overlap(bar, c(1, 0, 0, 0, 1, 0.2f))); // touching
        assertFalse(Footfalls.overlap(diamond, c(0.95, 0, 0.95, 0, 1, 1))); // bounds overlap, shapes not
        // Three single steps ten blocks apart are each committed and flushed. Afterwards the first
        // no longer counts as recent, but the second does.
        Footfalls f = new Footfalls();
        for (int i = 0; i < 3; i++) {
            step(f, i * 10, n(1, i * 10), W);
            f.flush(i * 10);
        }
        assertFalse(f.overlapsRecent(n(1, 0).get(0)));
        assertTrue(f.overlapsRecent(n(1, 10).get(0)));
        step(f, 40, n(1, 30), W);
        // A contact still in the buffer counts as recent, and discard clears it.
        assertTrue(f.overlapsRecent(n(1, 30).get(0)));
        f.discard();
        assertFalse(f.overlapsRecent(n(1, 30).get(0)));
    }
}
