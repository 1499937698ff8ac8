// Stand-in for Minecraft's SliderWidget (class_357), so the mod can build and run without the game.
package net.minecraft;

/** A slider whose value field_22753 stays in [0,1]; clicks, drags and the arrow keys move it. */
public abstract class class_357 extends class_339 {
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        field_22753 = value;
    }

    protected abstract void method_25346();

    protected abstract void method_25344();

    /** Clamps and stores the value; applies it when it changed; refreshes the label. Returns whether it changed. */
    protected boolean setValue(double value) {
        double old = field_22753;
        field_22753 = Math.clamp(value, 0.0, 1.0);
        boolean changed = old != field_22753;
        if (changed) method_25344();
        method_25346();
        return changed;
    }

    private void fromMouse(double mx) { setValue((mx - (method_46426() + 4)) / (width - 8)); }

    @Override protected void onClick(double mx, double my) { fromMouse(mx); }

    @Override protected void onDrag(double mx, double my, double dx, double dy) { fromMouse(mx); }

    /** Left (263) and right (262) arrows move one pixel's worth; true when the value moved. */
    @Override public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!field_22763 || !visible || keyCode != 263 && keyCode != 262) return false;
        return setValue(field_22753 + (keyCode == 263 ? -1.0 : 1.0) / (width - 8));
    }

    @Override protected void renderWidget(class_332 g, int mouseX, int mouseY, float delta) {
        int x = method_46426(), y = method_46427();
        g.blit(field_22763 ? "slider" : "slider_disabled", x, y, width, height);
        g.blit("slider_handle", x + (int) (field_22753 * (width - 8)), y, 8, height);
        method_52718(g, font(), method_25369(), x + 2, y, x + width - 2, y + height, field_22763 ? 0xFFFFFF : 0xA0A0A0);
    }

    @Override public String toString() { return super.toString() + String.format(" value=%.3f", field_22753); }
}
