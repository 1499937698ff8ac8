// Stand-in for Minecraft's PosArgument (class_2267), so the mod can build and run without the game.
package net.minecraft;

/** A parsed position argument, resolved against a command source. */
public interface class_2267 {
    class_243 method_9708(class_2168 source);
}
