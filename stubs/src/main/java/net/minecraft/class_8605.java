// Stand-in for Minecraft's ServerPlayerConfigurationTask (class_8605), so the mod can build and run without the game.
package net.minecraft;

import java.util.function.Consumer;

public interface class_8605 {
    /** Starts the task; packets go out through sender. */
    void method_52376(Consumer<class_2596<?>> sender);

    class_8606 method_52375(); // its key

    /** The task key. */
    record class_8606(String id) {}
}
