package dev.selmetra.fabric.integration;

import dev.emi.trinkets.api.TrinketsApi;
import dev.selmetra.fabric.SelmetraFabric;

import net.minecraft.class_1309;

/**
 * The Trinkets accessory check. Its own class so {@code dev.emi.trinkets} is only referenced when that soft
 * dependency is actually present.
 */
public final class TrinketsIntegration {

    private TrinketsIntegration() {}

    /**
     * Whether the entity has the tracker equipped in any Trinkets slot.
     */
    public static boolean wornBy(class_1309 entity) {
        // An entity with no Trinkets component counts as not wearing the tracker rather than
        // raising an error.
        return TrinketsApi.getTrinketComponent(entity)
                .map(trinkets -> trinkets.isEquipped(SelmetraFabric.TRACKER.get()))
                .orElse(false);
    }
}
