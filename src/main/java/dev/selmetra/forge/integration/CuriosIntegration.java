package dev.selmetra.forge.integration;

import dev.selmetra.forge.SelmetraForge;

import net.minecraft.world.entity.LivingEntity;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * Checks the Curios inventory for the tracker. Only used behind a
 * {@code VPlatform.isModLoaded} guard.
 */
public final class CuriosIntegration {
    private CuriosIntegration() {}

    public static boolean wornBy(LivingEntity entity) {
        // An entity with no Curios inventory gives an empty Optional, which counts as not worn.
        return CuriosApi.getCuriosInventory(entity)
                .map(inventory -> inventory.findFirstCurio(SelmetraForge.TRACKER.get()).isPresent())
                .orElse(false);
    }
}
