// Stand-in for Minecraft's Vec2f (class_241), so the mod can build and run without the game.
package net.minecraft;

public class class_241 {
    public final float x, y; // pitch, yaw for rotations

    public class_241(float x, float y) { this.x = x; this.y = y; }

    @Override public String toString() { return "(" + x + ", " + y + ")"; }
}
