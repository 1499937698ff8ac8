// Stand-in for Minecraft's DustParticleEffect (class_2390), so the mod can build and run without the game.
package net.minecraft;

import org.joml.Vector3f;

public record class_2390(Vector3f color, float scale) implements class_2394 {
}
