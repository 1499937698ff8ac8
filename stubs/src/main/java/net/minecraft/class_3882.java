// Stand-in for Minecraft's ModelWithHead (class_3882), so the mod can build and run without the game.
package net.minecraft;

public interface class_3882 {
    class_630 method_2838(); // the head part
}
