// Stand-in for Minecraft's Selectable (class_6379), so the mod can build and run without the game.
package net.minecraft;

/** Marks what narration and keyboard navigation may select. */
public interface class_6379 {}
