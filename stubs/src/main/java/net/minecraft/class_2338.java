// Stand-in for Minecraft's BlockPos (class_2338), so the mod can build and run without the game.
package net.minecraft;

/**
 * Unlike Minecraft's BlockPos, this stub does not extend Vec3i; its long packing, hash and
 * flooring from doubles work as the game's do.
 */
public class class_2338 {
    private final int x, y, z;

    public class_2338(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public static class_2338 method_49637(double x, double y, double z) {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
    public static class_2338 method_49638(class_243 v) { return method_49637(v.field_1352, v.field_1351, v.field_1350); }

    /** Packs a position into a long: 26 bits x, 26 bits z, 12 bits y. */
    public static long method_10064(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
    }
    public long asLong() { return method_10064(x, y, z); }

    public class_2338 method_10084() { return new class_2338(x, y + 1, z); }
    public class_2338 down() { return new class_2338(x, y - 1, z); }
    public class_2338 offset(class_2350 d) { return new class_2338(x + d.dx, y + d.dy, z + d.dz); }
    public int method_10263() { return x; }
    public int method_10264() { return y; }
    public int method_10260() { return z; }

    @Override public boolean equals(Object o) { return o instanceof class_2338 p && p.x == x && p.y == y && p.z == z; }
    @Override public int hashCode() { return (y + z * 31) * 31 + x; }
    @Override public String toString() { return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
