// Stand-in for Trinkets' per-entity trinket component, so the mod can build and run without the game.
package dev.emi.trinkets.api;

import net.minecraft.class_1792;

@FunctionalInterface
public interface TrinketComponent {
    /** Whether a stack of the item is in any of the entity's trinket slots. */
    boolean isEquipped(class_1792 item);
}
