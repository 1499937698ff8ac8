// Stand-in for Minecraft's EntityModel (class_583), so the mod can build and run without the game.
package net.minecraft;

public abstract class class_583<T extends class_1297> {
    public float field_3447;
    public boolean field_3448, field_3449;

    /** Prepares the pose before the angles are set; nothing by default. */
    public void method_2816(T entity, float limbAngle, float limbDistance, float tickDelta) {}

    public abstract void method_2819(T entity, float limbAngle, float limbDistance, float age, float headYaw, float headPitch);
}
