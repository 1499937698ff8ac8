// Stand-in for Minecraft's EntryListWidget (class_350), so the mod can build and run without the game.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * A scrolling list of rows of equal height. Clicks go to the row under the mouse (which is then focused and
 * selected), keys to the focused row, Up/Down move the selection, the wheel and the scroll bar scroll.
 */
public abstract class class_350<E extends class_350.class_351<E>> extends class_339 implements class_4069 {
    protected final class_310 field_22740;
    protected final int itemHeight;
    private final List<E> entries = new ArrayList<>();
    private double scroll;
    private E selected;
    private class_364 focusedChild;
    private boolean dragging, scrolling;
    /** When true, a list shorter than its box is centred vertically in it. */
    protected boolean field_22744 = true;

    public class_350(class_310 client, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, class_5244.field_39003);
        field_22740 = client;
        this.itemHeight = itemHeight;
    }

    public void method_57714(int width, int height, int y) {
        this.width = width;
        this.height = height;
        setY(y);
        method_25307(scroll);
    }

    public int method_25322() { return 220; }

    public int rowLeft() { return method_46426() + width / 2 - method_25322() / 2 + 2; }

    protected int method_25329() { return method_46426() + width / 2 + method_25322() / 2 + 6; }

    public int rowTop(int index) {
        int content = entries.size() * itemHeight + 4;
        int offset = field_22744 && content < height ? (height - content) / 2 : 0;
        return method_46427() + 4 + offset - (int) scroll + index * itemHeight;
    }

    public int method_25321(E entry) { entries.add(entry); return entries.size() - 1; }

    protected void method_25339() { entries.clear(); selected = null; focusedChild = null; }

    @Override public List<E> method_25396() { return entries; }

    public E method_25336() { return selected; }

    public void method_25313(E entry) { selected = entry; }

    public double method_25341() { return scroll; }

    public void method_25307(double amount) { scroll = Math.clamp(amount, 0, maxScroll()); }

    public int maxScroll() { return Math.max(0, entries.size() * itemHeight + 4 - (height - 4)); }

    public E entryAt(double mx, double my) {
        int left = rowLeft();
        if (mx < left || mx >= left + method_25322() || my < method_46427() || my >= method_46427() + height) return null;
        int i = (int) Math.floor((my - rowTop(0)) / itemHeight);
        return i >= 0 && i < entries.size() ? entries.get(i) : null;
    }

    @Override public class_364 method_25399() { return focusedChild; }

    @SuppressWarnings("unchecked")
    @Override public void method_25395(class_364 f) {
        if (focusedChild != null && focusedChild != f) focusedChild.setFocused(false);
        focusedChild = f;
        if (f != null) {
            f.setFocused(true);
            if (entries.contains(f)) method_25313((E) f);
        }
    }

    @Override public boolean isDragging() { return dragging; }

    @Override public void setDragging(boolean d) { dragging = d; }

    @Override public boolean isMouseOver(double mx, double my) { return visible && contains(mx, my); }

    @Override public boolean method_25402(double mx, double my, int button) {
        if (!isMouseOver(mx, my)) return false;
        int bar = method_25329();
        scrolling = button == 0 && maxScroll() > 0 && mx >= bar && mx < bar + 6;
        if (scrolling) return true;
        E e = entryAt(mx, my);
        if (e == null || !e.method_25402(mx, my, button)) return false;
        method_25395(e);
        if (button == 0) dragging = true;
        return true;
    }

    @Override public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (button != 0) return false;
        if (scrolling) {
            method_25307(scroll + dy * (entries.size() * itemHeight + 4) / Math.max(1, height));
            return true;
        }
        class_364 f = method_25399();
        return f != null && dragging && f.mouseDragged(mx, my, button, dx, dy);
    }

    @Override public boolean mouseReleased(double mx, double my, int button) {
        scrolling = false;
        dragging = false;
        class_364 f = method_25399();
        return f != null && f.mouseReleased(mx, my, button);
    }

    @Override public boolean mouseScrolled(double mx, double my, double h, double v) {
        method_25307(scroll - v * itemHeight / 2.0);
        return true;
    }

    @Override public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        class_364 f = method_25399();
        if (f != null && f.method_25404(keyCode, scanCode, modifiers)) return true;
        class_8028 d = keyCode == 264 ? class_8028.DOWN : keyCode == 265 ? class_8028.UP : null;
        E next = d == null ? null : method_48197(d);
        if (next == null) return false;
        method_25395(next);
        int i = entries.indexOf(next), top = rowTop(i), bottom = top + itemHeight - 4;
        if (top < method_46427() + 4) method_25307(scroll - (method_46427() + 4 - top));
        else if (bottom > method_46427() + height - 4) method_25307(scroll + bottom - (method_46427() + height - 4));
        return true;
    }

    @Override public boolean charTyped(char c, int modifiers) {
        class_364 f = method_25399();
        return f != null && f.charTyped(c, modifiers);
    }

    protected E method_48197(class_8028 direction) { return method_48198(direction, e -> true); }

    /** The nearest row above or below the selection that the predicate accepts, or null. */
    protected E method_48198(class_8028 direction, Predicate<E> accept) {
        int step = direction == class_8028.UP ? -1 : direction == class_8028.DOWN ? 1 : 0;
        if (step == 0) return null;
        int i = selected == null ? (step > 0 ? -1 : entries.size()) : entries.indexOf(selected);
        for (i += step; i >= 0 && i < entries.size(); i += step) if (accept.test(entries.get(i))) return entries.get(i);
        return null;
    }

    @Override protected void renderWidget(class_332 g, int mouseX, int mouseY, float delta) {
        method_57715(g);
        int left = rowLeft(), w = method_25322(), h = itemHeight - 4;
        E hover = entryAt(mouseX, mouseY);
        for (int i = 0; i < entries.size(); i++) {
            int top = rowTop(i);
            // Rows partly outside the box are still drawn in full here, with no clipping, unlike
            // the game's list, which limits drawing to its own box.
            if (top + h < method_46427() || top > method_46427() + height) continue;
            E e = entries.get(i);
            if (e == selected && this instanceof class_4280) {
                g.method_25294(left - 2, top - 2, left + w - 2, top + h + 2, isFocused() ? 0xFFFFFFFF : 0xFF808080);
                g.method_25294(left - 1, top - 1, left + w - 3, top + h + 1, 0xFF000000);
            }
            e.method_25343(g, i, top, left, w, h, mouseX, mouseY, e == hover, delta);
        }
        if (maxScroll() > 0) {
            int bar = method_25329(), content = entries.size() * itemHeight + 4;
            int thumb = Math.max(32, height * height / content), at = (int) (scroll * (height - thumb) / maxScroll());
            g.method_25294(bar, method_46427() + at, bar + 6, method_46427() + at + thumb, 0xFF808080);
        }
    }

    protected void method_57715(class_332 g) { g.blit("menu_list_background", method_46426(), method_46427(), width, height); }

    @Override public String toString() {
        return super.toString() + " rows=" + entries.size() + " selected=" + entries.indexOf(selected) + " scroll=" + (int) scroll;
    }

    /** One row; the list tells it where to draw itself. */
    public abstract static class class_351<E extends class_351<E>> implements class_364 {
        public abstract void method_25343(class_332 g, int index, int y, int x, int entryWidth, int entryHeight,
                                          int mouseX, int mouseY, boolean hovered, float delta);
    }
}
