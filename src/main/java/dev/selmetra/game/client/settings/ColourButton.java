package dev.selmetra.game.client.settings;

import dev.selmetra.common.settings.Colours;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_7919;

/**
 * A colour setting's entry button: its label, with the current colour
 * as a swatch at the button's right edge and its hex code as the
 * tooltip.
 */
final class ColourButton extends class_4185 {

    private final int rgb;

    ColourButton(class_2561 label, int rgb, class_4241 onPress) {
        super(0, 0, 150, 20, label, onPress, field_40754);
        this.rgb = rgb;
        method_47400(class_7919.method_47407(class_2561.method_43470(Colours.hex(rgb))));
    }

    @Override
    public void method_48589(class_332 graphics, class_327 font, int color) {
        // The swatch is square, 8 shorter than the button: 12 by 12 for a 20-high button.
        var inset = method_25364() - 8;
        // The swatch sits 5 pixels in from the right edge, and the label is clipped 2 pixels short
        // of it so the two never overlap.
        var swatchX = method_46426() + method_25368() - inset - 5;
        var swatchY = method_46427() + 4;
        method_52718(graphics, font, method_25369(),
                method_46426() + 2, method_46427(), swatchX - 2,
                method_46427() + method_25364(), color);
        swatch(graphics, swatchX, swatchY, inset, inset, rgb);
    }

    /** A colour swatch: the rgb drawn full-alpha over a one-pixel edge. */
    static void swatch(class_332 graphics, int x, int y, int width, int height, int rgb) {
        // The black rectangle, one pixel larger each way, goes first so the fill leaves only its
        // border showing.
        graphics.method_25294(x - 1, y - 1, x + width + 1, y + height + 1, 0xFF000000);
        graphics.method_25294(x, y, x + width, y + height, 0xFF000000 | rgb);
    }
}
