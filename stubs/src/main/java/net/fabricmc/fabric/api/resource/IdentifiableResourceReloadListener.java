// Stand-in for Fabric API's identified reload listener (fabric-resource-loader-v0), so the mod can build and run without the game.
package net.fabricmc.fabric.api.resource;

import net.minecraft.class_2960;
import net.minecraft.class_3302;

public interface IdentifiableResourceReloadListener extends class_3302 {
    class_2960 getFabricId();
}
