// Stand-in for Minecraft's ClientWorld (class_638), so the mod can build and run without the game.
package net.minecraft;

/** The client's view of a world; it may share blocks and weather with the server's world (its mirror). */
public class class_638 extends class_1937 {
    private final class_631 chunks = new class_631(this);

    public class_638(class_5321<class_1937> key, class_1937 mirror) { super(key, true, null, mirror); }

    public class_631 method_2935() { return chunks; }
}
