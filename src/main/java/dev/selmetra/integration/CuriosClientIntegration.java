/*
 * Draws a worn Tracker item on its wearer's head through the Curios renderer hook. register() maps
 * the Tracker item to a factory that makes a new instance of this renderer. For each draw, render
 * moves the pose stack onto the head part of any model that has a head, then turns and scales it.
 * It then hands the stack to the vanilla item renderer with the HEAD display context and restores
 * the stack afterwards.
 */
package dev.selmetra.integration;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.selmetra.neoforge.SelmetraNeoForge;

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

public final class CuriosClientIntegration implements ICurioRenderer {
  public static void register() {
    CuriosRendererRegistry.register(SelmetraNeoForge.TRACKER.get(), CuriosClientIntegration::new);
  }

  @Override
  public <T extends LivingEntity, M extends EntityModel<T>> void render(
      ItemStack stack,
      SlotContext slot,
      PoseStack poses,
      RenderLayerParent<T, M> parent,
      MultiBufferSource buffers,
      int light,
      float limbSwing,
      float limbAmount,
      float partialTick,
      float age,
      float yaw,
      float pitch) {
    // Hidden slots and headless models draw nothing; the check comes before pushPose, so an early
    // return leaves no unmatched push.
    if (!slot.visible() || !(parent.getModel() instanceof HeadedModel headed)) return;
    poses.pushPose();
    headed.getHead().translateAndRotate(poses);
    // Offsets a quarter block along the head's Y axis, turns 180 degrees about Y, then scales to
    // 0.625 with Y and Z negated to fit the item to head space.
    poses.translate(0D, -0.25D, 0D);
    poses.mulPose(Axis.YP.rotationDegrees(180F));
    poses.scale(.625F, -.625F, -.625F);
    // The entity id is passed as the seed, so one wearer's item model draws the same way every
    // frame.
    Minecraft.getInstance()
        .getItemRenderer()
        .renderStatic(
            slot.entity(),
            stack,
            ItemDisplayContext.HEAD,
            false,
            poses,
            buffers,
            slot.entity().level(),
            light,
            OverlayTexture.NO_OVERLAY,
            slot.entity().getId());
    // Pops the push above so later layers start from the parent's pose.
    poses.popPose();
  }
}
