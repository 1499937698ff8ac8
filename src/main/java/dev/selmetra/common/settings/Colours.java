package dev.selmetra.common.settings;

import java.util.Locale;

/** The arithmetic behind the colour swatches and the three channel sliders. */
public final class Colours {
    private Colours() {}

    /** One slider per channel. They edit one value three ways instead of storing three values. */
    public enum Channel {
        RED(16, "selmetra.settings.colour.red"),
        GREEN(8, "selmetra.settings.colour.green"),
        BLUE(0, "selmetra.settings.colour.blue");

        private final int shift;
        /** The language key for the channel's name on its slider. */
        public final String labelKey;

        Channel(int shift, String labelKey) {
            this.shift = shift;
            this.labelKey = labelKey;
        }

        /** The channel's own value, 0-255. */
        public int of(int rgb) {
            // Shift picks the byte. For example, RED.of(0x123456) is 0x12 and BLUE.of(0x123456) is
            // 0x56.
            return (rgb >> shift) & 0xFF;
        }

        /** {@code rgb} with this channel set to {@code value}, clamped to 0-255. */
        public int with(int rgb, int value) {
            int clamped = Math.max(0, Math.min(255, value));
            // Clears this channel and everything above bit 23, so the result stays within
            // 0x000000-0xFFFFFF. For example, RED.with(0x123456, 0xAB) is 0xAB3456.
            return (rgb & ~(0xFF << shift) & 0xFFFFFF) | (clamped << shift);
        }
    }

    /** The three channel sliders are byte sliders. */
    public static final SliderGrid CHANNEL = new SliderGrid(0, 255, 1, 0, true);

    /** The text box under a swatch. */
    public static String hex(int rgb) {
        // Alpha is masked off, so the text is always seven characters. For example, 0xFF00FF00
        // prints #00FF00.
        return String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF);
    }
}
