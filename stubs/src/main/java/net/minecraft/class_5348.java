// Stand-in for Minecraft's StringVisitable (class_5348), so the mod can build and run without the game.
package net.minecraft;

public interface class_5348 {
    String getString();
}
