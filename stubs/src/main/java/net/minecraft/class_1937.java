// Stand-in for Minecraft's World (class_1937), so the mod can build and run without the game.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.MinecraftServer;

/**
 * One flat world: a sparse block map over a default layering (stone below, dirt, grass on top at y = -61),
 * its entities, time and rain. Two worlds may share one block map and weather (server and client views).
 */
public abstract class class_1937 implements class_1920 {
    public static final int FLOOR = -61; // grass top layer: the surface is y = -60

    /** What a world shares with its mirror. */
    protected static final class Shared {
        final Map<class_2338, class_2680> blocks = new ConcurrentHashMap<>();
        volatile boolean raining;
        volatile int loadedRadius = 8; // chunks around 0,0
    }

    public record Particle(class_2394 effect, double x, double y, double z, double vx, double vy, double vz) {}

    protected final Shared shared;
    private final class_5321<class_1937> key;
    private final boolean client;
    protected final MinecraftServer server;
    protected final List<class_1297> entities = Collections.synchronizedList(new ArrayList<>());
    /** Particles added since the launcher last cleared the list. */
    public final List<Particle> particles = Collections.synchronizedList(new ArrayList<>());
    protected long time;
    public class_1959 biome = class_1959.PLAINS;

    protected class_1937(class_5321<class_1937> key, boolean client, MinecraftServer server, class_1937 mirror) {
        this.key = key; this.client = client; this.server = server;
        this.shared = mirror == null ? new Shared() : mirror.shared;
    }

    public boolean method_8608() { return client; }
    public class_5321<class_1937> method_27983() { return key; }
    public MinecraftServer method_8503() { return server; }
    public class_5455 method_30349() { return server != null ? server.registries() : class_5455.BUILT_IN; } // registries
    public long method_8510() { return time; }
    public int method_31607() { return -64; }  // bottom y
    public int method_31600() { return 320; }  // top y (exclusive)

    @Override public class_2680 method_8320(class_2338 pos) {
        class_2680 set = shared.blocks.get(pos);
        if (set != null) return set;
        int y = pos.method_10264();
        return (y < method_31607() || y > FLOOR ? class_2246.AIR : y == FLOOR ? class_2246.GRASS_BLOCK : y >= FLOOR - 2 ? class_2246.DIRT : class_2246.STONE).defaultState();
    }
    public void setBlock(class_2338 pos, class_2680 state) { shared.blocks.put(pos, state); }

    public boolean isChunkLoaded(int cx, int cz) { int r = shared.loadedRadius; return Math.abs(cx) <= r && Math.abs(cz) <= r; }
    public boolean method_22340(class_2338 pos) {
        return pos.method_10264() >= method_31607() && pos.method_10264() < method_31600() && isChunkLoaded(pos.method_10263() >> 4, pos.method_10260() >> 4);
    }

    public boolean method_8419() { return shared.raining; }
    public void setRaining(boolean raining) { shared.raining = raining; }
    /** No block with a shape or fluid anywhere above pos. */
    public boolean method_8311(class_2338 pos) {
        for (var e : shared.blocks.entrySet()) {
            class_2338 p = e.getKey();
            if (p.method_10263() == pos.method_10263() && p.method_10260() == pos.method_10260() && p.method_10264() > pos.method_10264() && !e.getValue().isAir()) return false;
        }
        return pos.method_10264() > FLOOR;
    }
    public class_6880<class_1959> method_23753(class_2338 pos) { return class_6880.of(biome); }

    public void method_8406(class_2394 effect, double x, double y, double z, double vx, double vy, double vz) {
        particles.add(new Particle(effect, x, y, z, vx, vy, vz));
    }

    public void addEntity(class_1297 entity) { entity.setWorld(this); entities.add(entity); }
    public void removeEntity(class_1297 entity) { entities.remove(entity); }
    public List<class_1297> entities() { synchronized (entities) { return List.copyOf(entities); } }
    public class_1297 entityById(int id) {
        for (class_1297 e : entities()) if (e.method_5628() == id) return e;
        return null;
    }

    /** One tick: every entity that rides nothing ticks, then its passengers ride along. */
    public void tick() {
        time++;
        for (class_1297 e : entities()) if (!e.isRemoved() && !e.method_5765()) tickEntity(e);
        entities.removeIf(class_1297::isRemoved);
    }

    protected void tickEntity(class_1297 entity) {
        entity.method_5773();
        tickPassengers(entity);
    }

    protected void tickPassengers(class_1297 vehicle) {
        for (class_1297 p : List.copyOf(vehicle.passengers())) {
            if (p.isRemoved() || p.vehicle() != vehicle) { p.stopRiding(); continue; }
            p.method_5842();
            tickPassengers(p);
        }
    }

    @Override public String toString() { return getClass().getSimpleName() + "[" + key.method_29177() + "]"; }
}
