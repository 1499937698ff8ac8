// Stand-in for Minecraft's Camera (class_4184), so the mod can build and run without the game.
package net.minecraft;

import org.joml.Vector3f;

/** Where the view is and where it looks (yaw 0 = +Z, pitch > 0 = down, in degrees). */
public class class_4184 {
    private class_243 pos = new class_243(0, 0, 0);
    private float yaw, pitch;
    private final Vector3f look = new Vector3f(0, 0, 1), up = new Vector3f(0, 1, 0);

    public void update(class_243 pos, float yaw, float pitch) {
        this.pos = pos; this.yaw = yaw; this.pitch = pitch;
        double y = Math.toRadians(yaw), p = Math.toRadians(pitch);
        look.set((float) (-Math.sin(y) * Math.cos(p)), (float) -Math.sin(p), (float) (Math.cos(y) * Math.cos(p)));
        up.set((float) (-Math.sin(y) * Math.sin(p)), (float) Math.cos(p), (float) (Math.cos(y) * Math.sin(p)));
    }

    public class_243 method_19326() { return pos; }

    public Vector3f method_19335() { return look; }

    public Vector3f method_19336() { return up; }

    public float yaw() { return yaw; }

    public float pitch() { return pitch; }
}
