// Stand-in for a Minecraft eight-legged entity model (class_611), so the mod can build and run without the game.
package net.minecraft;

public abstract class class_611<T extends class_1297> extends class_583<T> {}
