// Stand-in for Minecraft's BlockHitResult (class_3965), so the mod can build and run without the game.
package net.minecraft;

public class class_3965 extends class_239 {
    private final class_2350 side;
    private final class_2338 blockPos;
    private final boolean missed, inside;

    public class_3965(class_243 pos, class_2350 side, class_2338 blockPos, boolean inside) { this(pos, side, blockPos, inside, false); }

    private class_3965(class_243 pos, class_2350 side, class_2338 blockPos, boolean inside, boolean missed) {
        super(pos);
        this.side = side; this.blockPos = blockPos; this.inside = inside; this.missed = missed;
    }

    public static class_3965 miss(class_243 pos, class_2350 side, class_2338 blockPos) { return new class_3965(pos, side, blockPos, false, true); }

    @Override public class_239.class_240 method_17783() { return missed ? class_239.class_240.field_1333 : class_239.class_240.field_1332; }
    public class_2350 method_17780() { return side; }
    public class_2338 method_17777() { return blockPos; }
    public boolean inside() { return inside; }

    @Override public String toString() { return method_17783() + " " + blockPos + " " + side + " at " + pos; }
}
