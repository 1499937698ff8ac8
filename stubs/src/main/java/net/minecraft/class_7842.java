// Stand-in for Minecraft's TextWidget (class_7842), so the mod can build and run without the game.
package net.minecraft;

/** A single line of text in a box; not clickable. */
public class class_7842 extends class_339 {
    private final class_327 font;
    private float align = 0.5f;

    public class_7842(int width, int height, class_2561 message, class_327 font) {
        super(0, 0, width, height, message);
        this.font = font;
        field_22763 = false;
    }

    /** Left-aligned. */
    public class_7842 method_48596() { align = 0; return this; }

    /** Centred. */
    public class_7842 method_48597() { align = 0.5f; return this; }

    @Override protected void renderWidget(class_332 g, int mouseX, int mouseY, float delta) {
        int w = font.method_27525(method_25369());
        int x = method_46426() + Math.round(align * (width - w));
        g.method_51439(font, method_25369(), x, method_46427() + (height - font.field_2000 + 1) / 2, 0xFFFFFF, true);
    }
}
