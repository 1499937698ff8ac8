// Stand-in for Minecraft's EntityAttribute (class_1320), so the mod can build and run without the game.
package net.minecraft;

public class class_1320 {
    public final String name;
    public final double fallback;

    public class_1320(String name, double fallback) { this.name = name; this.fallback = fallback; }

    @Override public String toString() { return name; }
}
