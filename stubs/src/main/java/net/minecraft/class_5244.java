// Stand-in for Minecraft's ScreenTexts (class_5244), so the mod can build and run without the game.
package net.minecraft;

public final class class_5244 {
    public static final class_2561 field_24334 = class_2561.method_43471("gui.done");
    public static final class_2561 field_39003 = class_2561.method_43470("");

    private class_5244() {}

    /** "option: value". */
    public static class_5250 method_32700(class_2561 option, class_2561 value) {
        return class_2561.method_43469("options.generic_value", option, value);
    }
}
