// Stand-in for Minecraft's BlockView (class_1922), so the mod can build and run without the game.
package net.minecraft;

public interface class_1922 {
    class_2680 method_8320(class_2338 pos);

    default class_3610 method_8316(class_2338 pos) { return method_8320(pos).method_26227(); }

    /** Walks the blocks the segment crosses, in order, and returns the first shape hit. */
    default class_3965 method_17742(class_3959 c) {
        class_243 s = c.start, e = c.end;
        double[] from = {s.field_1352, s.field_1351, s.field_1350}, d = {e.field_1352 - from[0], e.field_1351 - from[1], e.field_1350 - from[2]};
        int[] cell = new int[3], step = new int[3];
        double[] next = new double[3], delta = new double[3];
        for (int i = 0; i < 3; i++) {
            cell[i] = (int) Math.floor(from[i]);
            step[i] = d[i] > 0 ? 1 : d[i] < 0 ? -1 : 0;
            delta[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / d[i]);
            next[i] = step[i] == 0 ? Double.POSITIVE_INFINITY
                    : (step[i] > 0 ? cell[i] + 1 - from[i] : from[i] - cell[i]) * delta[i];
        }
        // Past 4096 cells this stub reports a miss, whereas Minecraft walks the whole segment.
        for (int guard = 0; guard < 4096; guard++) {
            class_2338 pos = new class_2338(cell[0], cell[1], cell[2]);
            class_2680 state = method_8320(pos);
            class_3965 hit = c.shape(state, this, pos).raycast(s, e, pos);
            // Only ANY handling sees fluids here, each as a full cube; Minecraft also honours
            // source-only and water modes, uses the fluid's own shape and takes whichever hit is
            // nearer.
            if (hit == null && c.fluidHandling == class_3959.class_242.ANY && !state.method_26227().method_15769())
                hit = class_265.FULL.raycast(s, e, pos);
            if (hit != null) return hit;
            int a = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            if (next[a] > 1) break;
            cell[a] += step[a];
            next[a] += delta[a];
        }
        class_2350.class_2351 axis = Math.abs(d[0]) >= Math.abs(d[1]) && Math.abs(d[0]) >= Math.abs(d[2]) ? class_2350.class_2351.X
                : Math.abs(d[1]) >= Math.abs(d[2]) ? class_2350.class_2351.field_11052 : class_2350.class_2351.Z;
        double motion = d[axis.ordinal()];
        return class_3965.miss(e, class_2350.entered(axis, motion), class_2338.method_49638(e));
    }
}
