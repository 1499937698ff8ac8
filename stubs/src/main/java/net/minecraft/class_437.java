// Stand-in for Minecraft's Screen (class_437), so the mod can build and run without the game.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** A screen: its title, size, children (input) and drawables (render order). Escape closes it. */
public abstract class class_437 extends class_362 implements class_4068 {
    protected final class_2561 field_22785;
    public int field_22789, field_22790;
    protected class_310 field_22787;
    protected class_327 field_22793;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();

    protected class_437(class_2561 title) { field_22785 = title; }

    public class_2561 getTitle() { return field_22785; }

    /** Called by the client when the screen is shown: sets client, font and size, then builds it. */
    public final void init(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        method_41843();
    }

    protected void method_25426() {}

    /** Drops every child and builds the screen again. */
    public void method_41843() {
        children.clear();
        drawables.clear();
        method_25395(null);
        method_25426();
    }

    public <T extends class_364 & class_4068 & class_6379> T method_37063(T widget) {
        drawables.add(widget);
        children.add(widget);
        return widget;
    }

    @Override public List<? extends class_364> method_25396() { return children; }

    public List<class_4068> drawables() { return drawables; }

    @Override public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        method_25420(g, mouseX, mouseY, delta);
        for (class_4068 d : List.copyOf(drawables)) d.method_25394(g, mouseX, mouseY, delta);
    }

    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
        g.blit("screen_background", 0, 0, field_22789, field_22790);
    }

    public void method_25419() { field_22787.method_1507(null); }

    @Override public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            method_25419();
            return true;
        }
        if (super.method_25404(keyCode, scanCode, modifiers)) return true;
        if (keyCode != 258) return false;
        // Tab (unused by the focused child): focus the next child that takes input.
        List<? extends class_364> kids = method_25396();
        int at = kids.indexOf(method_25399());
        for (int i = 1; i <= kids.size(); i++) {
            class_364 next = kids.get((at + i) % kids.size());
            if (!(next instanceof class_339 w) || w.field_22763 && w.visible) {
                method_25395(next);
                return true;
            }
        }
        return false;
    }
}
