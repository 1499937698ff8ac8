// Stand-in for Minecraft's Profiler (class_3695), so the mod can build and run without the game.
package net.minecraft;

public interface class_3695 {
    class_3695 NONE = new class_3695() {};

    default void push(String location) {}
    default void pop() {}
}
