// Stand-in for Minecraft's MinecraftServer, so the mod can build and run without the game.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.*;

/** Levels by key, the player list, a tick counter, the data resources and the world's save folder. */
public abstract class MinecraftServer extends class_1255<Runnable> {
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final class_3324 players = new class_3324();
    private final Path saveDir;
    private volatile class_3300 resources = class_3300.of(class_3264.field_14190, List.of());
    private int ticks;
    private volatile boolean running = true;

    protected MinecraftServer(Path saveDir) { this.saveDir = saveDir; }

    public class_3324 method_3760() { return players; }
    public class_3218 method_3847(class_5321<class_1937> key) { return worlds.get(key); }
    public void addWorld(class_3218 world) { worlds.put(world.method_27983(), world); }
    public class_3218 removeWorld(class_5321<class_1937> key) { return worlds.remove(key); }
    public Collection<class_3218> worlds() { return List.copyOf(worlds.values()); }
    public class_3300 method_34864() { return resources; }
    public Path method_27050(class_5218 path) { return saveDir.resolve(path.relativePath).normalize(); }
    public class_5455 registries() { return class_5455.BUILT_IN; }
    public int ticks() { return ticks; }
    public boolean method_3806() { return running; }

    /** One tick: queued tasks, then every level. (The launcher fires the tick events around it.) */
    public void tick() {
        runTasks();
        ticks++;
        for (class_3218 w : worlds()) w.tick();
    }

    /**
     * Runs every reloader over a new manager (each prepares, all meet at the barrier, each applies), waits, and then
     * makes that manager the server's.
     */
    public void reload(class_3300 manager, List<class_3302> reloaders) {
        Executor now = Runnable::run;
        class_3302.class_4045 barrier = new class_3302.class_4045() {
            @Override public <T> CompletableFuture<T> whenPrepared(T prepared) { return CompletableFuture.completedFuture(prepared); }
        };
        List<CompletableFuture<Void>> all = new ArrayList<>();
        for (class_3302 r : reloaders) all.add(r.method_25931(barrier, manager, class_3695.NONE, class_3695.NONE, now, now));
        CompletableFuture.allOf(all.toArray(CompletableFuture[]::new)).join();
        resources = manager;
    }

    /** Stops: it is no longer running, later thread checks fail, and queued tasks run once more so their futures end. */
    public void stop() {
        running = false;
        setThread(null);
        runTasks();
    }
}
