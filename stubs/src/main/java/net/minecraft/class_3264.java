// Stand-in for Minecraft's ResourceType (class_3264), so the mod can build and run without the game.
package net.minecraft;

public enum class_3264 {
    CLIENT_RESOURCES("assets"), field_14190("data"); // field_14190 = server data

    public final String directory;

    class_3264(String directory) { this.directory = directory; }
}
