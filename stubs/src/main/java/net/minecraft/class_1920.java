// Stand-in for Minecraft's BlockRenderView (class_1920), so the mod can build and run without the game.
package net.minecraft;

/** A block view that also knows light; by default no block light and full sky light. */
public interface class_1920 extends class_1922 {
    default int lightBlock(class_2338 pos) { return 0; }

    default int lightSky(class_2338 pos) { return 15; }
}
