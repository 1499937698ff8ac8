// Stand-in for Minecraft's ModelTransformationMode (class_811), so the mod can build and run without the game.
package net.minecraft;

public enum class_811 {
    /** Worn on the head. */
    field_4316
}
