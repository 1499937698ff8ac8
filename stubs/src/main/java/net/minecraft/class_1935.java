// Stand-in for Minecraft's ItemConvertible (class_1935), so the mod can build and run without the game.
package net.minecraft;

public interface class_1935 {
    class_1792 asItem();
}
