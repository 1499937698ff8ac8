// Stand-in for Minecraft's vertex format constants (class_290), so the mod can build and run without the game.
package net.minecraft;

public final class class_290 {
    /** Position, colour and light per vertex: what the mod's print quads write. */
    public static final class_293 field_21468 = new class_293("position_color_light");

    private class_290() {}
}
