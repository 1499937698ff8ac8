package dev.selmetra.game.client.settings;

import dev.selmetra.common.settings.Colours;
import dev.selmetra.common.settings.SettingsRow;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_5244;
import net.minecraft.class_8132;

/**
 * One colour's own screen, opened from its row: its name as the title,
 * a {@link Colours#CHANNEL} slider per colour channel, and a swatch of
 * the current colour. Each slider writes its channel straight through
 * the main screen's edit; backing out returns to the main screen.
 */
final class ColourScreen extends SettingsTree.TreeScreen {

    private static final int WIDTH = 200;

    private final SettingsScreen main;
    private final String key;
    private int swatchY;

    ColourScreen(SettingsScreen main, SettingsRow row) {
        super(class_2561.method_43471(row.labelKey()));
        this.main = main;
        key = row.key();
    }

    @Override
    SettingsScreen main() {
        return main;
    }

    private int rgb() {
        // This is read from the main screen's edits on every call, so the swatch and each slider's
        // write see changes made by the other sliders.
        return (int) main.edits().get(key);
    }

    @Override
    protected void method_25426() {
        var layout = new class_8132(this);
        SettingsWidgets.title(layout, field_22785, field_22793);
        layout.method_48996(class_4185.method_46430(class_5244.field_24334, b -> method_25419())
                .method_46432(WIDTH).method_46431());
        layout.method_48222();
        var x = (field_22789 - WIDTH) / 2;
        var y = layout.method_48998() + 8;
        for (var channel : Colours.Channel.values()) {
            var slider = new GridSlider(Colours.CHANNEL, channel.of(rgb()),
                    value -> class_2561.method_43469(channel.labelKey,
                            Colours.CHANNEL.format(value)),
                    value -> main.set(key, channel.with(rgb(), (int) value)));
            slider.method_25358(WIDTH);
            slider.method_48229(x, y);
            method_37063(slider);
            y += 24;
        }
        // The swatch goes 4 pixels under the last slider, so it moves with the header height on
        // each rebuild.
        swatchY = y + 4;
        layout.method_48206(this::method_37063);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float deltaTicks) {
        super.method_25394(graphics, mouseX, mouseY, deltaTicks);
        ColourButton.swatch(graphics, (field_22789 - WIDTH) / 2, swatchY, WIDTH, 20, rgb());
    }

    @Override
    public void method_25419() {
        // Going back to main rather than a parent keeps the session open, since main is the owner
        // the tick checks for.
        field_22787.method_1507(main);
    }
}
