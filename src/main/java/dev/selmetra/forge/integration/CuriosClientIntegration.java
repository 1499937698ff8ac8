/*
 * Curios renderer for the tracker: register ties a factory for this class to the tracker item, and
 * Curios calls render for it. render leaves at once for hidden slots or models without a head,
 * otherwise applies the head part's transform and fixed transforms to the pose stack and draws the
 * stack in the HEAD display context.
 */
package dev.selmetra.forge.integration;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.selmetra.forge.SelmetraForge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HeadedModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;
import top.theillusivec4.curios.api.client.ICurioRenderer;

/** Client piece of the Curios integration -- renders the worn tracker on the head. */
public final class CuriosClientIntegration implements ICurioRenderer {
    /**
     * Must run after SelmetraForge has registered TRACKER. It is only called behind a check that
     * Curios is loaded.
     */
    public static void register() {
        // Each renderer comes from the constructor reference; the class keeps no fields, so
        // instances hold no state.
        CuriosRendererRegistry.register(SelmetraForge.TRACKER.get(), CuriosClientIntegration::new);
    }

    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack, SlotContext slot,
            PoseStack poses, RenderLayerParent<T, M> parent, MultiBufferSource buffers, int light, float limbSwing,
            float limbAmount, float partialTick, float age, float yaw, float pitch) {
        // This return comes before any pose-stack call, so nothing needs undoing on that path.
        if (!slot.visible() || !(parent.m_7200_() instanceof HeadedModel headed)) return;
        poses.m_85836_();
        headed.m_5585_().m_104299_(poses);
        poses.m_85837_(0, -0.25, 0);
        poses.m_252781_(Axis.f_252436_.m_252977_(180));
        // The three factors share one magnitude, 0.625, with the last two negated.
        poses.m_85841_(0.625f, -0.625f, -0.625f);
        Minecraft.m_91087_().m_91291_().m_269491_(slot.entity(), stack, ItemDisplayContext.HEAD, false, poses,
                buffers, slot.entity().m_9236_(), light, OverlayTexture.f_118083_, slot.entity().m_19879_());
        poses.m_85849_();
    }
}
