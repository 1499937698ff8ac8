// Stand-in for Minecraft's StatusEffects (class_1294), so the mod can build and run without the game.
package net.minecraft;

public class class_1294 {
    public static final class_6880<class_1291> field_5906 = class_6880.of(new class_1291("minecraft:slow_falling"));
    public static final class_6880<class_1291> SPEED = class_6880.of(new class_1291("minecraft:speed"));
}
