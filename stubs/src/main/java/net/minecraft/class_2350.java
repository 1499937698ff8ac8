// Stand-in for Minecraft's Direction (class_2350), so the mod can build and run without the game.
package net.minecraft;

public enum class_2350 {
    DOWN(0, -1, 0), field_11036(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    public final int dx, dy, dz;

    class_2350(int dx, int dy, int dz) { this.dx = dx; this.dy = dy; this.dz = dz; }

    public class_2351 axis() { return dx != 0 ? class_2351.X : dy != 0 ? class_2351.field_11052 : class_2351.Z; }

    /** The face a ray moving along +/- axis enters through. */
    public static class_2350 entered(class_2351 axis, double motion) {
        return switch (axis) {
            case X -> motion > 0 ? WEST : EAST;
            case field_11052 -> motion > 0 ? DOWN : field_11036;
            case Z -> motion > 0 ? NORTH : SOUTH;
        };
    }

    /** Direction.Axis. */
    public enum class_2351 { X, field_11052, Z }
}
