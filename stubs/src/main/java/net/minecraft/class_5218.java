// Stand-in for Minecraft's WorldSavePath (class_5218), so the mod can build and run without the game.
package net.minecraft;

public final class class_5218 {
    public static final class_5218 field_24188 = new class_5218("."); // the world's root folder
    public final String relativePath;

    public class_5218(String relativePath) { this.relativePath = relativePath; }
}
