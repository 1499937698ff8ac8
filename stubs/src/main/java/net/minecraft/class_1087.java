// Stand-in for Minecraft's BakedModel (class_1087), so the mod can build and run without the game.
package net.minecraft;

public interface class_1087 {}
