// Stand-in for Minecraft's Entity (class_1297), so the mod can build and run without the game.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class class_1297 {
    private static final AtomicInteger IDS = new AtomicInteger();
    /**
     * Ids start at 0 here, while the game's entity counter hands out 1 first.
     */
    private final int id = IDS.getAndIncrement();
    protected final class_1299<?> type;
    protected class_1937 world;
    protected UUID uuid = UUID.randomUUID();
    protected double x, y, z;
    /** Motion per tick; the launcher sets the horizontal part to walk an entity. */
    public double motionX, motionY, motionZ;
    protected float yaw, pitch;
    protected boolean onGround, sneaking, sprinting, removed, noGravity;
    public int field_6012;   // age in ticks
    public float field_6017; // fall distance
    protected class_1297 vehicle;
    protected final List<class_1297> passengers = new ArrayList<>();

    protected class_1297(class_1299<?> type, class_1937 world) { this.type = type; this.world = world; }

    public class_1937 method_37908() { return world; }
    public void setWorld(class_1937 world) { this.world = world; }
    public UUID method_5667() { return uuid; }
    public int method_5628() { return id; }
    public class_1299<?> method_5864() { return type; }

    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }
    public class_243 method_19538() { return new class_243(x, y, z); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public double method_5649(double px, double py, double pz) { return method_19538().squaredDistanceTo(px, py, pz); }
    public double method_5858(class_1297 other) { return method_5649(other.x, other.y, other.z); }

    public float method_36454() { return yaw; }
    public float pitch() { return pitch; }
    public void setRotation(float yaw, float pitch) { this.yaw = yaw; this.pitch = pitch; }
    public class_241 method_5802() { return new class_241(pitch, yaw); }
    /** The unit vector the entity looks along (yaw 0 = +z, pitch 90 = straight down). */
    public class_243 method_5720() {
        double p = Math.toRadians(pitch), w = Math.toRadians(-yaw);
        return new class_243(Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }
    public float eyeHeight() { return method_17682() * 0.85f; }
    public class_243 method_33571() { return new class_243(x, y + eyeHeight(), z); }

    public float method_17681() { return type.method_17685(); } // width
    public float method_17682() { return type.height(); }       // height

    public boolean method_5805() { return !removed; }            // alive
    public boolean isRemoved() { return removed; }
    public boolean method_7325() { return false; }               // spectator
    public boolean method_24828() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean method_18276() { return sneaking; }           // in sneaking pose
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public boolean method_5624() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    /** Whether a rider can make this vehicle sprint. */
    public boolean method_48155() { return type.rideSprint(); }

    public boolean method_5816() { return fluidAtFeet() == class_3610.WATER; }
    public boolean method_5771() { return fluidAtFeet() == class_3610.LAVA; }
    /**
     * Water and lava are judged from the single block 0.1 above the feet, where the game tests the
     * fluids the whole bounding box touches.
     */
    private class_3610 fluidAtFeet() { return world.method_8316(class_2338.method_49637(x, y + 0.1, z)); }

    public boolean method_5765() { return vehicle != null; }
    public class_1297 vehicle() { return vehicle; }
    public List<class_1297> passengers() { return passengers; }
    /**
     * Refuses while already riding and does no canAddPassenger or canStartRiding check, where the
     * game first dismounts the rider from its old vehicle.
     */
    public boolean startRiding(class_1297 ride) {
        if (ride == this || vehicle != null) return false;
        vehicle = ride;
        ride.passengers.add(this);
        return true;
    }
    public void stopRiding() {
        if (vehicle != null) { vehicle.passengers.remove(this); vehicle = null; }
    }
    /** The passenger steering this entity: its first living passenger. */
    public class_1309 method_5642() {
        return !passengers.isEmpty() && passengers.get(0) instanceof class_1309 l ? l : null;
    }

    public class_2561 method_5477() { return class_2561.method_43471("entity." + class_7923.field_41177.method_10221(type).toString().replace(':', '.')); }
    public class_2561 method_5476() { return method_5477(); }

    /** One tick: walks by the motion over the blocks' collision shapes, steps up 0.6, falls with gravity. */
    public void method_5773() {
        field_6012++;
        if (vehicle != null) return;
        double nx = x + motionX, nz = z + motionZ;
        double ground = groundBelow(nx, y + 0.6, nz);
        if (Double.isNaN(ground)) { nx = x; nz = z; ground = groundBelow(x, y + 0.6, z); } // a wall: stay
        if (Double.isNaN(ground)) ground = world.method_31607();
        x = nx; z = nz;
        if (noGravity) { y += motionY; onGround = false; return; }
        if (y > ground + 1e-7 || motionY > 0) {
            motionY = (motionY - 0.08) * 0.98;
            double ny = y + motionY;
            if (ny <= ground) { ny = ground; motionY = 0; onGround = true; field_6017 = 0; }
            else { onGround = false; if (ny < y) field_6017 += (float) (y - ny); }
            y = ny;
        } else { y = ground; motionY = 0; onGround = true; field_6017 = 0; }
    }

    /** The top of the highest collision box under fromY at x, z; NaN when a box there rises above fromY. */
    private double groundBelow(double px, double fromY, double pz) {
        for (int by = (int) Math.floor(fromY); by >= world.method_31607(); by--) {
            class_2338 pos = class_2338.method_49637(px, by, pz);
            class_265 shape = world.method_8320(pos).method_26220(world, pos);
            if (shape.method_1110()) continue;
            double top = by + shape.method_1105(class_2350.class_2351.field_11052);
            return top <= fromY ? top : Double.NaN;
        }
        return world.method_31607();
    }

    /** A rider's tick: it moves with its vehicle. */
    public void method_5842() {
        motionX = motionY = motionZ = 0;
        field_6017 = 0;
        this.method_5773();
        if (vehicle != null) {
            setPos(vehicle.x, vehicle.y + vehicle.method_17682() * 0.75, vehicle.z);
            onGround = false;
        }
    }

    @Override public String toString() {
        return getClass().getSimpleName() + "[" + class_7923.field_41177.method_10221(type) + " #" + id + " at " + method_19538() + "]";
    }
}
