// Stand-in for Minecraft's TextFieldWidget (class_342), so the mod can build and run without the game.
package net.minecraft;

import java.util.function.Consumer;

/** A one-line text field: typing inserts at the cursor up to the length limit and tells the listener. */
public class class_342 extends class_339 {
    private final class_327 font;
    private String value = "";
    private int maxLength = 32, cursor, color = 0xE0E0E0;
    private class_2561 placeholder;
    private Consumer<String> listener;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) set(value.substring(0, maxLength));
    }

    public void method_47404(class_2561 placeholder) { this.placeholder = placeholder; }

    public void method_1852(String text) { set(text.length() > maxLength ? text.substring(0, maxLength) : text); }

    public String method_1882() { return value; }

    public void method_1868(int color) { this.color = color; }

    public int color() { return color; }

    public void method_1863(Consumer<String> listener) { this.listener = listener; }

    private void set(String text) {
        value = text;
        cursor = text.length();
        if (listener != null) listener.accept(value);
    }

    /** Inserts at the cursor, dropping control characters and whatever would pass the limit. */
    public void write(String s) {
        StringBuilder ok = new StringBuilder();
        for (char c : s.toCharArray()) if (c >= ' ' && c != 127 && c != '\u00a7') ok.append(c);
        String add = ok.substring(0, Math.min(ok.length(), maxLength - value.length()));
        if (add.isEmpty()) return;
        int at = cursor;
        value = value.substring(0, at) + add + value.substring(at);
        cursor = at + add.length();
        if (listener != null) listener.accept(value);
    }

    @Override public boolean charTyped(char c, int modifiers) {
        if (!field_22763 || !visible) return false;
        write(String.valueOf(c));
        return true;
    }

    /**
     * Only six key codes are handled here, with no text selection, clipboard shortcuts or
     * word-wise movement, unlike the game's text field, which supports all of these.
     */
    @Override public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!field_22763 || !visible) return false;
        int at = cursor;
        switch (keyCode) {
            case 259 -> { if (at > 0) erase(at - 1, at); }
            case 261 -> { if (at < value.length()) erase(at, at + 1); }
            case 263 -> cursor = Math.max(0, at - 1);
            case 262 -> cursor = Math.min(value.length(), at + 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = value.length();
            default -> { return false; }
        }
        return true;
    }

    private void erase(int from, int to) {
        value = value.substring(0, from) + value.substring(to);
        cursor = from;
        if (listener != null) listener.accept(value);
    }

    @Override protected void onClick(double mx, double my) {
        // The cursor is placed by assuming every character has one fixed width, whereas the game's
        // field measures the rendered text with the font.
        cursor = (int) Math.clamp(Math.round((mx - method_46426() - 4) / class_327.CHAR_WIDTH), 0, value.length());
    }

    @Override protected void renderWidget(class_332 g, int mouseX, int mouseY, float delta) {
        int x = method_46426(), y = method_46427(), ty = y + (height - 8) / 2;
        g.method_25294(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        if (value.isEmpty() && placeholder != null) g.method_51439(font, placeholder, x + 4, ty, 0x707070, true);
        else if (!value.isEmpty()) g.text(font, value, x + 4, ty, field_22763 ? color : 0x707070, true);
    }

    @Override public String toString() { return super.toString() + " text=\"" + value + "\" cursor=" + cursor + (color == 0xE0E0E0 ? "" : String.format(" color=#%06X", color)); }
}
