// Stand-in for Minecraft's TextRenderer (class_327), so the mod can build and run without the game.
package net.minecraft;

public class class_327 {
    /** Every character is this wide; lines are field_2000 high. */
    public static final int CHAR_WIDTH = 6;
    public final int field_2000 = 9;

    public int method_27525(class_5348 text) { return width(string(text)); }

    public int width(String s) { return s.length() * CHAR_WIDTH; }

    static String string(class_5348 text) {
        return text == null ? "" : text.getString();
    }
}
