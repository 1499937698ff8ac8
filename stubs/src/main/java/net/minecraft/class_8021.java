// Stand-in for Minecraft's Widget (class_8021), so the mod can build and run without the game.
package net.minecraft;

import java.util.function.Consumer;

/** Something with a place and a size that a layout can move. */
public interface class_8021 {
    void method_46421(int x);

    void setY(int y);

    int method_46426();

    int method_46427();

    int method_25368();

    int method_25364();

    default void method_48229(int x, int y) {
        method_46421(x);
        setY(y);
    }

    /** Visits the clickable widgets this holds (a widget visits itself). */
    default void method_48206(Consumer<class_339> visitor) {}
}
