// Stand-in for Minecraft's PacketDecoder (class_9141), so the mod can build and run without the game.
package net.minecraft;

public interface class_9141<I, T> {
    T decode(I buf);
}
