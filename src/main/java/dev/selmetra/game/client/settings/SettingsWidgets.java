package dev.selmetra.game.client.settings;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_370;
import net.minecraft.class_4265;
import net.minecraft.class_4280;
import net.minecraft.class_437;
import net.minecraft.class_8132;

import org.jetbrains.annotations.Nullable;

/** Shared look of the settings screens: the in-world panel behind lists, the one save-failed toast. */
final class SettingsWidgets {
    /**
     * Black at alpha 0x66, which is 102 of 255 or about 40%, so the world still shows through the
     * list.
     */
    private static final int PANEL = 0x66000000;

    /**
     * One shared instance, so every failed save refers to the same toast.
     */
    private static final class_370.class_9037 SAVE_FAILED = new class_370.class_9037(10000L);

    private SettingsWidgets() {}

    /** True when a world is loaded behind the screen. */
    static boolean inWorld() {
        // Read on every call instead of cached, so joining or leaving a world changes the look on
        // the next frame.
        return class_310.method_1551().field_1687 != null;
    }

    /**
     * Screen that draws its standard background only outside a world, so a loaded game stays
     * visible behind it.
     */
    abstract static class Backdrop extends class_437 {
        Backdrop(class_2561 title) {
            super(title);
        }

        @Override
        public void method_25420(class_332 gui, int mouseX, int mouseY, float partialTick) {
            // Skipping the standard background while in a world leaves the game visible behind the
            // screen.
            if (!SettingsWidgets.inWorld()) super.method_25420(gui, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Entry list placed by its screen, with a translucent panel behind it while in a world.
     */
    abstract static class RowList<E extends class_4265.class_4266<E>> extends class_4265<E> {
        RowList(class_310 minecraft, int itemHeight) {
            // Starts with zero size and position; the owning screen must call place before the
            // list is laid out.
            super(minecraft, 0, 0, 0, itemHeight);
        }

        /** Sets the list's size, top and left edge. */
        void place(int x, int y, int width, int height) {
            method_57714(width, height, y);
            method_46421(x);
        }

        /** The list's width. */
        int listWidth() {
            return method_25368();
        }

        /** Keeps the scroll bar inside the list's right edge. */
        @Override
        protected int method_25329() {
            // Example: left edge 10 and width 200 give at most 204, six pixels inside the right
            // edge, whatever the default position.
            return Math.min(super.method_25329(), method_46426() + method_25368() - 6);
        }

        @Override
        protected void method_57715(class_332 gui) {
            if (SettingsWidgets.inWorld()) {
                // Fills exactly the list's bounds, so the panel follows every place call.
                gui.method_25294(method_46426(), method_46427(), method_46426() + method_25368(),
                        method_46427() + method_25364(), PANEL);
            } else {
                super.method_57715(gui);
            }
        }

        @Nullable
        public class_364 method_25399() {
            return super.method_25336();
        }
    }

    /** Selection list placed and drawn like {@link RowList}. */
    abstract static class PickList<E extends class_4280.class_4281<E>> extends class_4280<E> {
        PickList(class_310 minecraft, int itemHeight) {
            // Starts at zero size like RowList; place must run before use.
            super(minecraft, 0, 0, 0, itemHeight);
        }

        /** Sets the list's size, top and left edge. */
        void place(int x, int y, int width, int height) {
            method_57714(width, height, y);
            method_46421(x);
        }

        /** The list's width. */
        int listWidth() {
            return method_25368();
        }

        /** Keeps the scroll bar inside the list's right edge. */
        @Override
        protected int method_25329() {
            // Same six-pixel limit as RowList.
            return Math.min(super.method_25329(), method_46426() + method_25368() - 6);
        }

        @Override
        protected void method_57715(class_332 gui) {
            if (SettingsWidgets.inWorld()) {
                gui.method_25294(method_46426(), method_46427(), method_46426() + method_25368(),
                        method_46427() + method_25364(), PANEL);
            } else {
                super.method_57715(gui);
            }
        }

        @Nullable
        public class_364 method_25399() {
            return super.method_25336();
        }
    }

    /** Adds the screen heading to the layout's header. */
    static void title(class_8132 layout, class_2561 title, class_327 font) {
        layout.method_57726(title, font);
    }

    /** Shows the toast for a failed settings save. */
    static void saveFailed() {
        class_310 minecraft = class_310.method_1551();
        class_370.method_27024(minecraft.method_1566(), SAVE_FAILED,
                class_2561.method_43471("selmetra.settings.save_failed"), null);
    }
}
