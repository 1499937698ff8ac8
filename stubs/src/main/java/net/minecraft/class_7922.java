// Stand-in for Minecraft's DefaultedRegistry (class_7922), so the mod can build and run without the game.
package net.minecraft;

public interface class_7922<T> extends class_2378<T> {
}
