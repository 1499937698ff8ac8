// Stand-in for Fabric API's HUD render callback (fabric-rendering-v1), so the mod can build and run without the game.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_332;
import net.minecraft.class_9779;

@FunctionalInterface
public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = EventFactory.create(HudRenderCallback.class);

    void onHudRender(class_332 drawContext, class_9779 tickCounter);
}
