// Stand-in for Minecraft's ItemStack (class_1799), so the mod can build and run without the game.
package net.minecraft;

public final class class_1799 {
    public static final class_1799 EMPTY = new class_1799(null, 0);
    private final class_1792 item;
    private final int count;

    public class_1799(class_1935 item) { this(item, 1); }
    public class_1799(class_1935 item, int count) { this.item = item == null ? null : item.asItem(); this.count = item == null ? 0 : count; }

    public boolean method_31574(class_1792 other) { return item != null && item == other; }
    public class_1792 item() { return item; }
    public int count() { return count; }
    public boolean isEmpty() { return item == null || count <= 0; }

    @Override public String toString() { return isEmpty() ? "empty" : count + " " + item; }
}
