// Stand-in for Minecraft's MultilineTextWidget (class_7940), so the mod can build and run without the game.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Text wrapped at word breaks to a maximum width; its size follows the wrapped lines. */
public class class_7940 extends class_339 {
    private final class_327 font;
    private int maxWidth = Integer.MAX_VALUE;
    private boolean centered;
    private List<String> lines = List.of();

    public class_7940(class_2561 message, class_327 font) {
        super(0, 0, 0, 0, message);
        this.font = font;
        field_22763 = false;
        wrap();
    }

    public class_7940 method_48984(int maxWidth) { this.maxWidth = maxWidth; wrap(); return this; }

    public class_7940 method_48981(boolean centered) { this.centered = centered; return this; }

    private void wrap() {
        List<String> out = new ArrayList<>();
        String line = "";
        // Only spaces break lines here, and a word wider than maxWidth stays whole; the game's
        // wrapping also breaks at line breaks and inside such a word.
        for (String word : class_327.string(method_25369()).split(" ")) {
            String next = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && font.width(next) > maxWidth) { out.add(line); line = word; } else line = next;
        }
        out.add(line);
        lines = out;
        width = lines.stream().mapToInt(font::width).max().orElse(0);
        height = lines.size() * font.field_2000;
    }

    @Override protected void renderWidget(class_332 g, int mouseX, int mouseY, float delta) {
        for (int i = 0; i < lines.size(); i++) {
            String l = lines.get(i);
            int x = method_46426() + (centered ? (width - font.width(l)) / 2 : 0);
            g.text(font, l, x, method_46427() + i * font.field_2000, 0xFFFFFF, true);
        }
    }
}
