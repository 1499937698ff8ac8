// Stand-in for Minecraft's Formatting (class_124), so the mod can build and run without the game.
package net.minecraft;

public enum class_124 {
    WHITE(0xFFFFFF), field_1080(0xAAAAAA), field_1063(0x555555), RED(0xFF5555), YELLOW(0xFFFF55), GREEN(0x55FF55), BOLD(-1), ITALIC(-1);

    /** 0xRRGGBB, or -1 for a style that is not a colour. */
    public final int color;

    class_124(int color) { this.color = color; }
}
