// Stand-in for Minecraft's Equipment (class_5151), so the mod can build and run without the game:
// an item that is worn in one equipment slot.
package net.minecraft;

public interface class_5151 {
    class_1304 method_7685();
}
