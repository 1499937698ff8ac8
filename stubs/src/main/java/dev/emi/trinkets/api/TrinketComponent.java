// Stand-in for Trinkets' per-entity trinket component, so the mod can build and run without the game.
package dev.emi.trinkets.api;

import java.util.function.BiConsumer;

import net.minecraft.class_1792;
import net.minecraft.class_1799;

@FunctionalInterface
public interface TrinketComponent {
    /** Each filled slot and the stack in it. */
    void forEach(BiConsumer<SlotReference, class_1799> consumer);

    /** Whether a stack of the item is in any of the entity's trinket slots. */
    default boolean isEquipped(class_1792 item) {
        boolean[] found = {false};
        forEach((slot, stack) -> found[0] |= stack.method_31574(item));
        return found[0];
    }
}
