// Stand-in for Minecraft's ParticleEffect (class_2394), so the mod can build and run without the game.
package net.minecraft;

public interface class_2394 {
}
