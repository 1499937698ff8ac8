// Stand-in for Minecraft's Item (class_1792), so the mod can build and run without the game.
package net.minecraft;

public class class_1792 implements class_1935 {
    private final int maxCount;

    public class_1792(class_1793 settings) { this.maxCount = settings.maxCount; }

    public int maxCount() { return maxCount; }
    @Override public class_1792 asItem() { return this; }
    @Override public String toString() { return "Item{" + class_7923.field_41178.method_10221(this) + "}"; }

    /** Item.Settings. */
    public static class class_1793 {
        int maxCount = 64;

        public class_1793 method_7889(int maxCount) { this.maxCount = maxCount; return this; } // maxCount
    }
}
