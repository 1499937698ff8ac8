// Stand-in for Minecraft's ChunkStatus (class_2806), so the mod can build and run without the game.
package net.minecraft;

public class class_2806 {
    public static final class_2806 EMPTY = new class_2806("empty"), field_12803 = new class_2806("full");
    public final String name;

    private class_2806(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
