// Stand-in for a Minecraft entity model kind the mod poses specially (class_596), so the mod can build and run without the game.
package net.minecraft;

public abstract class class_596<T extends class_1297> extends class_583<T> {}
