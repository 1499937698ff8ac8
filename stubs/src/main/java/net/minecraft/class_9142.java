// Stand-in for Minecraft's PacketEncoder (class_9142), so the mod can build and run without the game.
package net.minecraft;

public interface class_9142<O, T> {
    void encode(O buf, T value);
}
