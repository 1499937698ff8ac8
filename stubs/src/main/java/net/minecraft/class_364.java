// Stand-in for Minecraft's Element (class_364), so the mod can build and run without the game.
package net.minecraft;

/** Something on a screen that takes input; every handler says whether it used the event. */
public interface class_364 {
    default boolean isMouseOver(double x, double y) { return false; }

    default boolean method_25402(double x, double y, int button) { return false; }

    default boolean mouseReleased(double x, double y, int button) { return false; }

    default boolean mouseDragged(double x, double y, int button, double dx, double dy) { return false; }

    default boolean mouseScrolled(double x, double y, double horizontal, double vertical) { return false; }

    default boolean method_25404(int keyCode, int scanCode, int modifiers) { return false; }

    default boolean charTyped(char c, int modifiers) { return false; }

    default void setFocused(boolean focused) {}

    default boolean isFocused() { return false; }
}
