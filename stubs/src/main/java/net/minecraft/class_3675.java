// Stand-in for Minecraft's InputUtil (class_3675), so the mod can build and run without the game.
package net.minecraft;

public final class class_3675 {
    private class_3675() {}

    /** A key by its GLFW-style code. */
    public record class_306(int code) {}
}
