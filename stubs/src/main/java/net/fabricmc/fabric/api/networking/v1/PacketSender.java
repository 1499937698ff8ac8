// Stand-in for Fabric API's packet sender (fabric-networking-api-v1), so the mod can build and run without the game.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.class_8710;

/** Sends payloads over one connection. */
@FunctionalInterface
public interface PacketSender {
    void sendPacket(class_8710 payload);
}
