// Stand-in for Minecraft's PacketCodec (class_9139), so the mod can build and run without the game.
package net.minecraft;

public interface class_9139<B, V> extends class_9141<B, V>, class_9142<B, V> {
}
