// Stand-in for Minecraft's KeyBinding (class_304), so the mod can build and run without the game.
package net.minecraft;

public class class_304 {
    public final String translationKey, category;
    /** The default key. */
    public final class_3675.class_306 defaultKey;

    public class_304(String translationKey, int code, String category) {
        this.translationKey = translationKey;
        this.category = category;
        this.defaultKey = new class_3675.class_306(code);
    }

    @Override public String toString() { return translationKey + "=" + defaultKey; }
}
