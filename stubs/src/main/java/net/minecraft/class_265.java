// Stand-in for Minecraft's VoxelShape (class_265), so the mod can build and run without the game.
package net.minecraft;

import java.util.List;

/** A shape in block-local coordinates, made of boxes. */
public class class_265 {
    public static final class_265 EMPTY = new class_265(List.of());
    public static final class_265 FULL = box(0, 0, 0, 1, 1, 1);
    private final List<class_238> boxes;

    public class_265(List<class_238> boxes) { this.boxes = List.copyOf(boxes); }

    public static class_265 box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new class_265(List.of(new class_238(x1, y1, z1, x2, y2, z2)));
    }

    public boolean method_1110() { return boxes.isEmpty(); }

    /** The highest coordinate along the axis (-infinity for an empty shape). */
    public double method_1105(class_2350.class_2351 axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (class_238 b : boxes)
            max = Math.max(max, switch (axis) { case X -> b.field_1320; case field_11052 -> b.field_1325; case Z -> b.field_1324; });
        return boxes.isEmpty() ? Double.NEGATIVE_INFINITY : max;
    }

    public List<class_238> method_1090() { return boxes; }

    /** The first hit of the segment on this shape placed at pos, or null. */
    public class_3965 raycast(class_243 from, class_243 to, class_2338 pos) {
        double[] best = null;
        for (class_238 b : boxes) {
            double[] e = b.method_989(pos.method_10263(), pos.method_10264(), pos.method_10260()).entry(from, to);
            if (e != null && (best == null || e[0] < best[0])) best = e;
        }
        if (best == null) return null;
        class_243 d = to.subtract(from);
        class_2350.class_2351 axis = class_2350.class_2351.values()[(int) best[1]];
        double motion = switch (axis) { case X -> d.field_1352; case field_11052 -> d.field_1351; case Z -> d.field_1350; };
        return new class_3965(from.method_1019(d.method_1021(best[0])), class_2350.entered(axis, motion), pos, false);
    }
}
