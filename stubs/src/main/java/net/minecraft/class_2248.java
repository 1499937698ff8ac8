// Stand-in for Minecraft's Block (class_2248), so the mod can build and run without the game.
package net.minecraft;

public class class_2248 {
    final class_265 outline, collision;
    final class_3610 fluid;
    final class_3620 color;
    private final class_2680 state = new class_2680(this);

    public class_2248(class_265 outline, class_265 collision, class_3610 fluid, class_3620 color) {
        this.outline = outline; this.collision = collision; this.fluid = fluid; this.color = color;
    }

    public class_2680 defaultState() { return state; }

    @Override public String toString() { return "Block{" + class_7923.field_41175.method_10221(this) + "}"; }
}
