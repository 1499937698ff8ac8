// Stand-in for Minecraft's RaycastContext (class_3959), so the mod can build and run without the game.
package net.minecraft;

public class class_3959 {
    public final class_243 start, end;
    public final class_3960 shapeType;
    public final class_242 fluidHandling;
    public final class_1297 entity;

    public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, class_1297 entity) {
        this.start = start; this.end = end; this.shapeType = shapeType; this.fluidHandling = fluidHandling; this.entity = entity;
    }

    /** The shape of a state this ray tests. */
    public class_265 shape(class_2680 state, class_1922 world, class_2338 pos) {
        return shapeType == class_3960.field_17558 ? state.method_26220(world, pos) : state.method_26218(world, pos);
    }

    /** ShapeType: field_17558 = collision boxes, OUTLINE = outline boxes. */
    public enum class_3960 { field_17558, OUTLINE }

    /** FluidHandling: field_1348 = fluids are not hit, ANY = every fluid is a full block. */
    public enum class_242 { field_1348, ANY }
}
