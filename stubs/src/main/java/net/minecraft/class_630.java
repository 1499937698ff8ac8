// Stand-in for Minecraft's ModelPart (class_630), so the mod can build and run without the game.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;
import org.joml.Quaternionf;

/** A model part: cuboids, named children, and a pose (pivot in pixels, rotation in radians, scale). */
public final class class_630 {
    public float pivotX, pivotY, pivotZ, pitch, yaw, roll, xScale = 1, yScale = 1, zScale = 1;
    public boolean field_3665 = true, field_38456;
    private final List<class_628> cuboids;
    private final Map<String, class_630> children;
    private float[] initial = {0, 0, 0, 0, 0, 0, 1, 1, 1};

    public class_630(List<class_628> cuboids, Map<String, class_630> children) {
        this.cuboids = List.copyOf(cuboids);
        this.children = new LinkedHashMap<>(children);
    }

    /** Keeps the current pose as the one method_41923 goes back to. */
    public void setInitial() { initial = new float[] {pivotX, pivotY, pivotZ, pitch, yaw, roll, xScale, yScale, zScale}; }

    public void method_41923() {
        float[] t = initial;
        pivotX = t[0]; pivotY = t[1]; pivotZ = t[2]; pitch = t[3]; yaw = t[4]; roll = t[5];
        xScale = t[6]; yScale = t[7]; zScale = t[8];
    }

    /** This part, then all its descendants. */
    public Stream<class_630> method_32088() {
        return Stream.concat(Stream.of(this), children.values().stream().flatMap(class_630::method_32088));
    }

    public class_630 method_32086(String name) {
        class_630 c = children.get(name);
        if (c == null) throw new NoSuchElementException("Can't find part " + name);
        return c;
    }

    public boolean method_41919(String name) { return children.containsKey(name); }

    /** Applies this part's pose to the stack. */
    public void method_22703(class_4587 stack) {
        stack.method_46416(pivotX / 16f, pivotY / 16f, pivotZ / 16f);
        if (pitch != 0 || yaw != 0 || roll != 0) stack.method_22907(new Quaternionf().rotationZYX(roll, yaw, pitch));
        if (xScale != 1 || yScale != 1 || zScale != 1) stack.method_22905(xScale, yScale, zScale);
    }

    /** Visits every cuboid with its pose and its part's path from this part ("" here, "a/b" below). */
    public void method_35745(class_4587 stack, class_6229 visitor) { visit(stack, visitor, ""); }

    private void visit(class_4587 stack, class_6229 visitor, String path) {
        stack.method_22903();
        method_22703(stack);
        for (int i = 0; i < cuboids.size(); i++) visitor.visit(stack.method_23760(), path, i, cuboids.get(i));
        children.forEach((name, c) -> c.visit(stack, visitor, path.isEmpty() ? name : path + "/" + name));
        stack.method_22909();
    }

    /** A box in pixels, from its min corner to its max corner. */
    public static class class_628 {
        public final float field_3645, field_3644, field_3643, field_3648, field_3647, field_3646;

        public class_628(float x, float y, float z, float sizeX, float sizeY, float sizeZ) {
            field_3645 = x; field_3644 = y; field_3643 = z;
            field_3648 = x + sizeX; field_3647 = y + sizeY; field_3646 = z + sizeZ;
        }
    }

    @FunctionalInterface
    public interface class_6229 {
        void visit(class_4587.class_4665 pose, String path, int index, class_628 cuboid);
    }
}
