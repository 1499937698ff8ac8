// Stand-in for Minecraft's StatusEffect (class_1291), so the mod can build and run without the game.
package net.minecraft;

public class class_1291 {
    public final String name;

    public class_1291(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
