// Stand-in for Minecraft's LightmapTextureManager (class_765), so the mod can build and run without the game.
package net.minecraft;

/** Packed light: block light (0-15) in bits 4-7, sky light (0-15) in bits 20-23. */
public final class class_765 {
    private class_765() {}

    public static int method_23687(int block, int sky) { return (block & 15) << 4 | (sky & 15) << 20; }

    public static int method_24186(int packed) { return packed >> 4 & 15; }

    public static int method_24187(int packed) { return packed >> 20 & 15; }
}
