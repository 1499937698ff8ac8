package dev.selmetra.fabric.mixin;

import dev.selmetra.game.TrackServer;

import net.minecraft.class_1297;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1297.class)
public abstract class EntityMixin {
    @Inject(
            method = "method_5842",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1297;method_5773()V", shift = At.Shift.AFTER)
    )
    private void selmetra$afterRiderTick(CallbackInfo callback) {
        // Only living entities (class_1309) go to the track server, and only on a server level
        // (method_8608 is false); everything else passes through untouched.
        if ((Object) this instanceof class_1309 living && !living.method_37908().method_8608())
            TrackServer.entityTick(living);
    }
}
