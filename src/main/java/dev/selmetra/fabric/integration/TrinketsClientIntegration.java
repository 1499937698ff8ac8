/*
 * Registers one renderer for the tracker with Trinkets, which then calls render for each entity
 * wearing it. Rendering attaches the item to the head part of models that expose one and draws it
 * with the entity's light.
 */
package dev.selmetra.fabric.integration;

import dev.emi.trinkets.api.SlotReference;
import dev.emi.trinkets.api.client.TrinketRenderer;
import dev.emi.trinkets.api.client.TrinketRendererRegistry;
import dev.selmetra.fabric.SelmetraFabric;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_3882;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_583;
import net.minecraft.class_7833;
import net.minecraft.class_811;

/** Draws the tracker on the wearer's head when it is worn through Trinkets. */
public final class TrinketsClientIntegration implements TrinketRenderer {

    /**
     * Reads SelmetraFabric.TRACKER, so it must run after SelmetraFabric.onInitialize has assigned it.
     */
    public static void register() {
        // One stateless instance serves every wearer.
        TrinketRendererRegistry.registerRenderer(SelmetraFabric.TRACKER.get(), new TrinketsClientIntegration());
    }

    @Override
    public void render(class_1799 stack, SlotReference slot, class_583<? extends class_1309> model, class_4587 poses,
                       class_4597 buffers, int light, class_1309 entity,
                       float limbSwing, float limbAmount, float partialTick, float age,
                       float yaw, float pitch) {
        // Models without the class_3882 head part are skipped, so nothing is drawn for them.
        if (!(model instanceof class_3882 headed)) {
            return;
        }
        // Pushed here and popped at the end, so these transforms never leak into later rendering.
        poses.method_22903();
        headed.method_2838().method_22703(poses);
        // Shifts down a quarter unit, turns 180 degrees, then scales to 0.625 with the last two
        // axes negated.
        poses.method_22904(0, -0.25, 0);
        poses.method_22907(class_7833.field_40716.rotationDegrees(180));
        poses.method_22905(0.625F, -0.625F, -0.625F);
        class_310.method_1551().method_1480().method_23177(entity, stack, class_811.field_4316, false,
                poses, buffers, entity.method_37908(), light, class_4608.field_21444, entity.method_5628());
        // Pops the entry pushed above.
        poses.method_22909();
    }
}
