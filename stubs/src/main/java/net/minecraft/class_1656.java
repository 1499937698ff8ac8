// Stand-in for Minecraft's PlayerAbilities (class_1656), so the mod can build and run without the game.
package net.minecraft;

public class class_1656 {
    public boolean field_7479; // flying
    public boolean allowFlying;
}
