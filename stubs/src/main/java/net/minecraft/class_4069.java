// Stand-in for Minecraft's ParentElement (class_4069), so the mod can build and run without the game.
package net.minecraft;

import java.util.List;

/** An element with children: clicks go to the child under the mouse, keys and drags to the focused one. */
public interface class_4069 extends class_364 {
    List<? extends class_364> method_25396();

    class_364 method_25399();

    void method_25395(class_364 focused);

    boolean isDragging();

    void setDragging(boolean dragging);

    @Override default boolean method_25402(double x, double y, int button) {
        // Each child under the mouse is tried in turn until one accepts the click, whereas the
        // game's version offers it only to the first child under the mouse.
        for (class_364 c : List.copyOf(method_25396())) {
            if (c.isMouseOver(x, y) && c.method_25402(x, y, button)) {
                method_25395(c);
                if (button == 0) setDragging(true);
                return true;
            }
        }
        return false;
    }

    @Override default boolean mouseReleased(double x, double y, int button) {
        if (button == 0) setDragging(false);
        class_364 f = method_25399();
        return f != null && f.mouseReleased(x, y, button);
    }

    @Override default boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        class_364 f = method_25399();
        return f != null && isDragging() && button == 0 && f.mouseDragged(x, y, button, dx, dy);
    }

    @Override default boolean mouseScrolled(double x, double y, double h, double v) {
        for (class_364 c : List.copyOf(method_25396())) if (c.isMouseOver(x, y) && c.mouseScrolled(x, y, h, v)) return true;
        return false;
    }

    @Override default boolean method_25404(int keyCode, int scanCode, int modifiers) {
        class_364 f = method_25399();
        return f != null && f.method_25404(keyCode, scanCode, modifiers);
    }

    @Override default boolean charTyped(char c, int modifiers) {
        class_364 f = method_25399();
        return f != null && f.charTyped(c, modifiers);
    }
}
