// Stand-in for Fabric API's client command source (fabric-command-api-v2), so the mod can build and run without the game.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_746;

public interface FabricClientCommandSource {
    class_746 getPlayer();
}
