// Stand-in for Minecraft's MapColor (class_3620), so the mod can build and run without the game.
package net.minecraft;

public class class_3620 {
    public final int field_16011; // 0xRRGGBB

    public class_3620(int color) { field_16011 = color; }
}
