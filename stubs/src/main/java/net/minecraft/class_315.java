// Stand-in for Minecraft's GameOptions (class_315), so the mod can build and run without the game.
package net.minecraft;

public class class_315 {
    /** HUD hidden (F1). */
    public boolean field_1842;
}
