// Stand-in for Minecraft's ElementListWidget (class_4265), so the mod can build and run without the game.
package net.minecraft;

import java.util.List;

/** A list whose rows hold widgets of their own; input goes through the row to its widgets. */
public abstract class class_4265<E extends class_4265.class_4266<E>> extends class_350<E> {
    public class_4265(class_310 client, int width, int height, int y, int itemHeight) {
        super(client, width, height, y, itemHeight);
    }

    public abstract static class class_4266<E extends class_4266<E>> extends class_350.class_351<E> implements class_4069 {
        private class_364 focused;
        private boolean dragging;

        public class_4266() {}

        public abstract List<? extends class_6379> method_37025();

        @Override public class_364 method_25399() { return focused; }

        @Override public void method_25395(class_364 f) {
            if (focused != null && focused != f) focused.setFocused(false);
            if (f != null) f.setFocused(true);
            focused = f;
        }

        @Override public boolean isDragging() { return dragging; }

        @Override public void setDragging(boolean d) { dragging = d; }

        @Override public void setFocused(boolean f) { if (!f) method_25395(null); }
    }
}
