// Stand-in for Minecraft's AbstractParentElement (class_362), so the mod can build and run without the game.
package net.minecraft;

public abstract class class_362 implements class_4069 {
    private class_364 focused;
    private boolean dragging;

    @Override public class_364 method_25399() { return focused; }

    @Override public void method_25395(class_364 f) {
        if (focused != null && focused != f) focused.setFocused(false);
        if (f != null) f.setFocused(true);
        focused = f;
    }

    @Override public boolean isDragging() { return dragging; }

    @Override public void setDragging(boolean d) { dragging = d; }
}
