package dev.selmetra.game;

import dev.selmetra.common.SurfacePolicy;
import dev.selmetra.common.TrackRules;
import dev.selmetra.common.settings.SaveResult;
import dev.selmetra.common.settings.ServerSettings;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.server.MinecraftServer;

/// Server services supplied by the loader adapter.
public interface SelmetraPlatform {
    TrackRules rules();
    SurfacePolicy surfacePolicy();

    /// The server's current settings.
    ServerSettings serverSettings();

    /// One live server value, by key.
    Object serverValue(String key);

    /// Writes server changes. Callers go through saveServer, which runs it on
    /// the server thread.
    SaveResult writeServer(Map<String, Object> changes);

    /// Enters changes for a running server: copied and size-checked here, then
    /// written on the server thread.
    static CompletableFuture<SaveResult> saveServer(MinecraftServer server, Map<String, Object> changes) {
        // Lists are copied so that later changes by the caller cannot reach the write on the
        // server thread.
        var copy = new LinkedHashMap<String, Object>();
        Map<String, Object> changesCopy;
        try {
            // A null value or null list item makes the copy throw; report that
            // as a failed save.
            changes.forEach((key, value) -> copy.put(key, value instanceof List<?> list ? List.copyOf(list) : value));
            changesCopy = Map.copyOf(copy);
        } catch (NullPointerException missing) {
            return CompletableFuture.completedFuture(SaveResult.failed("a change has no value"));
        }
        // The check reads the copy, so the caller's list cannot grow past it afterwards. Exactly
        // 1024 surfaces is still accepted.
        if (copy.get("surfaces") instanceof List<?> surfaces && surfaces.size() > SurfacePolicy.MAX_SURFACES)
            return CompletableFuture.completedFuture(SaveResult.failed("more than 1024 surfaces"));
        // Runs on the server thread, and only while the server is still running.
        return server.method_5385(() -> server.method_3806()
                ? SelmetraPlatform.get().writeServer(changesCopy)
                : SaveResult.failed("the server has stopped"));
    }

    /// The tracker item.
    class_1792 tracker();
    boolean accessoryWorn(class_1309 wearer);
    /// Installs the adapter; called once, from the adapter's constructor.
    static void install(SelmetraPlatform platform) { Selmetra.PLATFORM.install(platform); }
    /**
     * Throws IllegalStateException until install has run. Later installs also throw if this was
     * called too early.
     */
    static SelmetraPlatform get() { return Selmetra.PLATFORM.get(); }
}
