// Stand-in for Minecraft's ThreePartsLayoutWidget (class_8132), so the mod can build and run without the game.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** A screen split into a header (the title), a body and a footer (buttons in a centred row). */
public class class_8132 implements class_8021 {
    private final class_437 screen;
    private final int headerHeight = 33, footerHeight = 33;
    private final List<class_8021> header = new ArrayList<>(), footer = new ArrayList<>();

    public class_8132(class_437 screen) { this.screen = screen; }

    public void method_57726(class_2561 title, class_327 font) {
        header.add(new class_7842(font.method_27525(title), font.field_2000, title, font));
    }

    public <T extends class_8021> T method_48996(T widget) { footer.add(widget); return widget; }

    /** Places the header and footer rows for the screen's current size. */
    public void method_48222() {
        row(header, 0, headerHeight);
        row(footer, screen.field_22790 - footerHeight, footerHeight);
    }

    private void row(List<class_8021> ws, int top, int h) {
        int total = ws.stream().mapToInt(class_8021::method_25368).sum() + 8 * Math.max(0, ws.size() - 1);
        int x = (screen.field_22789 - total) / 2;
        for (class_8021 w : ws) {
            w.method_48229(x, top + (h - w.method_25364()) / 2);
            x += w.method_25368() + 8;
        }
    }

    public int method_48998() { return headerHeight; }

    public int method_48994() { return footerHeight; }

    @Override public void method_48206(Consumer<class_339> visitor) {
        header.forEach(w -> w.method_48206(visitor));
        footer.forEach(w -> w.method_48206(visitor));
    }

    @Override public void method_46421(int x) {}

    @Override public void setY(int y) {}

    @Override public int method_46426() { return 0; }

    @Override public int method_46427() { return 0; }

    @Override public int method_25368() { return screen.field_22789; }

    @Override public int method_25364() { return screen.field_22790; }
}
