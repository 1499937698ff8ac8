package dev.selmetra.fabric.mixin;

import dev.selmetra.game.TrackServer;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands every living entity to the track server right after its own tick.
 */
@Mixin(class_3218.class)
public abstract class ServerLevelMixin {
    @Inject(
            method = "method_18762",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1297;method_5773()V", shift = At.Shift.AFTER)
    )
    private void selmetra$afterTick(class_1297 entity, CallbackInfo callback) {
        // Entities that are not living (class_1309) are skipped. The call runs after method_5773 returns,
        // so the track server sees the state that tick produced.
        if (entity instanceof class_1309 living) TrackServer.entityTick(living);
    }
}
