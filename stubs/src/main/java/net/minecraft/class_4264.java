// Stand-in for Minecraft's PressableWidget (class_4264), so the mod can build and run without the game.
package net.minecraft;

/** A widget pressed by a left click or by Enter/Space while focused. */
public abstract class class_4264 extends class_339 {
    public class_4264(int x, int y, int width, int height, class_2561 message) { super(x, y, width, height, message); }

    public abstract void onPress();

    @Override protected void onClick(double mx, double my) { onPress(); }

    @Override public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!field_22763 || !visible || keyCode != 257 && keyCode != 32 && keyCode != 335) return false;
        onPress();
        return true;
    }

    @Override protected void renderWidget(class_332 g, int mouseX, int mouseY, float delta) {
        g.blit(!field_22763 ? "button_disabled" : hovered ? "button_highlighted" : "button",
                method_46426(), method_46427(), width, height);
        method_48589(g, font(), field_22763 ? 0xFFFFFF : 0xA0A0A0);
    }

    public void method_48589(class_332 g, class_327 font, int color) {
        method_52718(g, font, method_25369(), method_46426() + 2, method_46427(),
                method_46426() + width - 2, method_46427() + height, color);
    }
}
