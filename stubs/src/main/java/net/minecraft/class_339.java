// Stand-in for Minecraft's ClickableWidget (class_339), so the mod can build and run without the game.
package net.minecraft;

import java.util.function.Consumer;

/** A widget with a place, a size, a label, an active flag and a tooltip. */
public abstract class class_339 implements class_4068, class_364, class_8021, class_6379 {
    private int x, y;
    protected int width, height;
    private class_2561 label;
    public boolean field_22763 = true;
    public boolean visible = true;
    protected boolean hovered;
    private boolean focused;
    private class_7919 tooltip;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x; this.y = y; this.width = width; this.height = height; this.label = message;
    }

    @Override public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        if (!visible) return;
        hovered = contains(mouseX, mouseY);
        renderWidget(g, mouseX, mouseY, delta);
        if (hovered && tooltip != null) g.tooltip(tooltip.text(), mouseX, mouseY);
    }

    protected abstract void renderWidget(class_332 g, int mouseX, int mouseY, float delta);

    public void method_47400(class_7919 tooltip) { this.tooltip = tooltip; }

    public class_7919 tooltip() { return tooltip; }

    public void method_25358(int width) { this.width = width; }

    public void setHeight(int height) { this.height = height; }

    @Override public int method_25368() { return width; }

    @Override public int method_25364() { return height; }

    @Override public int method_46426() { return x; }

    @Override public int method_46427() { return y; }

    @Override public void method_46421(int x) { this.x = x; }

    @Override public void setY(int y) { this.y = y; }

    public class_2561 method_25369() { return label; }

    public void method_25355(class_2561 message) { label = message; }

    public boolean contains(double mx, double my) { return mx >= x && my >= y && mx < x + width && my < y + height; }

    @Override public boolean isMouseOver(double mx, double my) { return field_22763 && visible && contains(mx, my); }

    @Override public boolean method_25402(double mx, double my, int button) {
        if (!field_22763 || !visible || button != 0 || !contains(mx, my)) return false;
        // The game's widget plays its click sound before onClick; this stub plays none.
        onClick(mx, my);
        return true;
    }

    @Override public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Unlike the game's widget, which checks only the button before onDrag, this stub also
        // refuses drags while inactive or hidden.
        if (!field_22763 || !visible || button != 0) return false;
        onDrag(mx, my, dx, dy);
        return true;
    }

    @Override public boolean mouseReleased(double mx, double my, int button) {
        if (button != 0) return false;
        onRelease(mx, my);
        return true;
    }

    protected void onClick(double mx, double my) {}

    protected void onDrag(double mx, double my, double dx, double dy) {}

    protected void onRelease(double mx, double my) {}

    @Override public boolean isFocused() { return focused; }

    @Override public void setFocused(boolean focused) { this.focused = focused; }

    @Override public void method_48206(Consumer<class_339> visitor) { visitor.accept(this); }

    /** The label centred between left and right, or from the left edge when it does not fit. */
    public static void method_52718(class_332 g, class_327 font, class_2561 text, int left, int top, int right, int bottom, int color) {
        // Text wider than the span starts at the left edge and is not clipped here, where the
        // game's widget scrolls it inside a scissor box.
        int w = font.method_27525(text);
        int x = w <= right - left ? (left + right - w) / 2 : left;
        g.method_51439(font, text, x, (top + bottom - font.field_2000) / 2 + 1, color, true);
    }

    static class_327 font() {
        class_310 c = class_310.method_1551();
        return c != null ? c.field_1772 : new class_327();
    }

    @Override public String toString() {
        return String.format("%s %d,%d %dx%d \"%s\"%s", getClass().getSimpleName(), x, y, width, height,
                class_327.string(label), field_22763 ? "" : " (inactive)");
    }
}
