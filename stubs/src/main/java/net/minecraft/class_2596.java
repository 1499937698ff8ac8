// Stand-in for Minecraft's Packet (class_2596), so the mod can build and run without the game.
package net.minecraft;

/** A packet for a listener of type T. */
public interface class_2596<T> {
}
