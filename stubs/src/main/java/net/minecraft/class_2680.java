// Stand-in for Minecraft's BlockState (class_2680), so the mod can build and run without the game.
package net.minecraft;

/** A block's one state (the stand-in's blocks have no properties). */
public class class_2680 {
    private final class_2248 block;

    public class_2680(class_2248 block) { this.block = block; }

    public class_2248 method_26204() { return block; }
    public boolean method_27852(class_2248 b) { return block == b; }
    public boolean isAir() { return block.outline.method_1110() && block.fluid.method_15769(); }
    public class_3610 method_26227() { return block.fluid; }
    public boolean method_26164(class_6862<class_2248> tag) { return class_7923.field_41175.isIn(tag, block); }
    public class_265 method_26218(class_1922 world, class_2338 pos) { return block.outline; }
    public class_265 method_26220(class_1922 world, class_2338 pos) { return block.collision; }
    public class_3620 method_26205(class_1922 world, class_2338 pos) { return block.color; }

    @Override public String toString() { return "Block{" + class_7923.field_41175.method_10221(block) + "}"; }
}
