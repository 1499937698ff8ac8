// Stand-in for Minecraft's VertexConsumer (class_4588), so the mod can build and run without the game.
package net.minecraft;

import org.joml.Matrix4f;

public interface class_4588 {
    /** Starts a vertex at the transformed position. */
    class_4588 method_22918(Matrix4f pose, float x, float y, float z);

    class_4588 method_1336(int red, int green, int blue, int alpha);

    /** Packed light (see class_765). */
    class_4588 method_60803(int light);
}
