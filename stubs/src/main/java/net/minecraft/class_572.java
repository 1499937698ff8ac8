// Stand-in for Minecraft's BipedEntityModel (class_572), so the mod can build and run without the game.
package net.minecraft;

/** A two-legged model over a root part with "head", "right_leg" and "left_leg" children. */
public abstract class class_572<T extends class_1309> extends class_583<T> implements class_3882 {
    public final class_630 head, field_3397, field_3392;

    protected class_572(class_630 root) {
        head = root.method_32086("head");
        field_3397 = root.method_32086("right_leg");
        field_3392 = root.method_32086("left_leg");
    }

    @Override public class_630 method_2838() { return head; }
}
