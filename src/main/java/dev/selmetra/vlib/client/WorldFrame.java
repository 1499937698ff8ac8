package dev.selmetra.vlib.client;

import net.minecraft.class_4184;
import net.minecraft.class_4587;

/**
 * One world render pass as handed to a {@link VClient#renderWorld} handler: the pose stack,
 * camera and partial tick.
 */
public record WorldFrame(class_4587 poseStack, class_4184 camera, float partialTick) {}
