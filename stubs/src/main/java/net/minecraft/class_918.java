// Stand-in for Minecraft's ItemRenderer (class_918), so the mod can build and run without the game.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix4f;

/** Records each item drawn: what, on whom, how, and the pose it was drawn with. */
public class class_918 {
    public record Drawn(class_1309 entity, class_1799 stack, class_811 mode, boolean leftHanded, Matrix4f pose,
                        int light, int overlay, int seed) {}

    public final List<Drawn> drawn = new ArrayList<>();

    public void method_23177(class_1309 entity, class_1799 stack, class_811 mode, boolean leftHanded, class_4587 poses,
                             class_4597 buffers, class_1937 world, int light, int overlay, int seed) {
        drawn.add(new Drawn(entity, stack, mode, leftHanded, new Matrix4f(poses.method_23760().method_23761()), light, overlay, seed));
    }
}
