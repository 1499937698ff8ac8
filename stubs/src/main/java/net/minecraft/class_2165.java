// Stand-in for Minecraft's CommandOutput (class_2165), so the mod can build and run without the game.
package net.minecraft;

public interface class_2165 {
    class_2165 field_17395 = message -> {}; // says nothing

    void sendMessage(class_2561 message);
}
