// Stand-in for Minecraft's EntityAttributes (class_5134), so the mod can build and run without the game.
package net.minecraft;

public class class_5134 {
    public static final class_6880<class_1320> field_23719 = class_6880.of(new class_1320("minecraft:generic.movement_speed", 0.7));
}
