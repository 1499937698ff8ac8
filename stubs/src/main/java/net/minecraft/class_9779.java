// Stand-in for Minecraft's RenderTickCounter (class_9779), so the mod can build and run without the game.
package net.minecraft;

public interface class_9779 {
    /** The partial tick of this frame, 0..1. */
    float method_60637(boolean ignoreFreeze);
}
