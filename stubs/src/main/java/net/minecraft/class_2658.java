// Stand-in for Minecraft's CustomPayloadS2CPacket (class_2658), so the mod can build and run without the game.
package net.minecraft;

public record class_2658(class_8710 payload) implements class_2596<Object> {
}
