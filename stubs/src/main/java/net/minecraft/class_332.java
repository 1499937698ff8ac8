// Stand-in for Minecraft's DrawContext (class_332), so the mod can build and run without the game.
// It records every draw call (fills, texts, textures, tooltips) in order so they can be printed.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class class_332 {
    /** One draw call; x2/y2 are the far corner (for text: the end of the line). */
    public record Op(String kind, int x1, int y1, int x2, int y2, int color, String text) {
        @Override public String toString() {
            return switch (kind) {
                case "fill" -> String.format("fill %d,%d..%d,%d #%08X", x1, y1, x2, y2, color);
                case "text", "text+shadow" -> String.format("%s %d,%d #%06X \"%s\"", kind, x1, y1, color, text);
                default -> String.format("%s %d,%d..%d,%d %s", kind, x1, y1, x2, y2, text);
            };
        }
    }

    public final List<Op> ops = new ArrayList<>();
    private final int width, height;

    public class_332(int width, int height) { this.width = width; this.height = height; }

    public int method_51421() { return width; }

    public int method_51443() { return height; }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        ops.add(new Op("fill", Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color, null));
    }

    /** Draws a line of text; returns the x after it. */
    public int text(class_327 font, String s, int x, int y, int color, boolean shadow) {
        int end = x + font.width(s);
        ops.add(new Op(shadow ? "text+shadow" : "text", x, y, end, y + font.field_2000, color, s));
        return shadow ? end + 1 : end;
    }

    public int method_51439(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) {
        int own = text instanceof class_5250 m ? m.color() : -1; // a formatting colour wins over the one passed
        return text(font, class_327.string(text), x, y, own >= 0 ? color & 0xFF000000 | own : color, shadow);
    }

    public void method_27534(class_327 font, class_2561 text, int centerX, int y, int color) {
        method_51439(font, text, centerX - font.method_27525(text) / 2, y, color, true);
    }

    public int method_27535(class_327 font, class_2561 text, int x, int y, int color) {
        return method_51439(font, text, x, y, color, true);
    }

    /** A textured rectangle (backgrounds, button faces), recorded by its texture name. */
    public void blit(String texture, int x, int y, int w, int h) { ops.add(new Op("blit", x, y, x + w, y + h, 0, texture)); }

    public void tooltip(class_2561 text, int x, int y) { ops.add(new Op("tooltip", x, y, x, y, 0, class_327.string(text))); }

    public String print() { return ops.stream().map(Op::toString).collect(Collectors.joining("\n")); }
}
