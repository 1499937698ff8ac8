// Stand-in for Minecraft's MatrixStack (class_4587), so the mod can build and run without the game.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A stack of pose matrices; push copies the top, the transforms change the top. */
public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() { stack.push(new class_4665(new Matrix4f())); }

    public void method_22903() { stack.push(new class_4665(new Matrix4f(stack.peek().pose))); }

    public void method_22909() {
        if (stack.size() == 1) throw new IllegalStateException("Pose stack underflow");
        stack.pop();
    }

    public void method_22904(double x, double y, double z) { method_46416((float) x, (float) y, (float) z); }

    public void method_46416(float x, float y, float z) { stack.peek().pose.translate(x, y, z); }

    public void method_22905(float x, float y, float z) { stack.peek().pose.scale(x, y, z); }

    public void method_22907(Quaternionf rotation) { stack.peek().pose.rotate(rotation); }

    public class_4665 method_23760() { return stack.peek(); }

    public int depth() { return stack.size(); }

    public static final class class_4665 {
        private final Matrix4f pose;

        class_4665(Matrix4f pose) { this.pose = pose; }

        public Matrix4f method_23761() { return pose; }
    }
}
