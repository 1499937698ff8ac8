/*
 * Reports whether an entity has the Tracker item in any Curios slot; an entity with no Curios
 * inventory counts as not wearing it.
 */
package dev.selmetra.integration;

import dev.selmetra.neoforge.SelmetraNeoForge;

import net.minecraft.world.entity.LivingEntity;

import top.theillusivec4.curios.api.CuriosApi;

public final class CuriosIntegration {
  private CuriosIntegration() {}

  public static boolean wornBy(LivingEntity player) {
    return CuriosApi.getCuriosInventory(player)
        .map(inventory -> inventory.findFirstCurio(SelmetraNeoForge.TRACKER.get()).isPresent())
        .orElse(false);
  }
}
