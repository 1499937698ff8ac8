// Stand-in for Minecraft's WorldChunk (class_2818), so the mod can build and run without the game.
package net.minecraft;

public class class_2818 {
    public final class_1937 world;
    public final class_1923 pos;

    public class_2818(class_1937 world, class_1923 pos) { this.world = world; this.pos = pos; }
}
