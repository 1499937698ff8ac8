// Stand-in for Fabric API's world render context (fabric-rendering-v1), so the mod can build and run without the game.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_9779;

public interface WorldRenderContext {
    class_4587 matrixStack();

    class_4184 camera();

    class_9779 tickCounter();

    static WorldRenderContext of(class_4587 matrixStack, class_4184 camera, class_9779 tickCounter) {
        return new Frame(matrixStack, camera, tickCounter);
    }

    record Frame(class_4587 matrixStack, class_4184 camera, class_9779 tickCounter) implements WorldRenderContext {}
}
