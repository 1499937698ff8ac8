// Stand-in for Minecraft's VertexFormat (class_293), so the mod can build and run without the game.
package net.minecraft;

public class class_293 {
    public final String name;

    public class_293(String name) { this.name = name; }

    @Override public String toString() { return name; }

    /** Draw mode; the number is the vertices per primitive. */
    public enum class_5596 {
        field_27382(4);
        public final int vertices;
        class_5596(int vertices) { this.vertices = vertices; }
    }
}
