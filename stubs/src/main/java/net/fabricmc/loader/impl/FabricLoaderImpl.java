// Stand-in for Fabric Loader's loader state, so the mod can build and run without the game.
// Plain fields with setters: a launcher sets the config dir, side, mods and entrypoints.
package net.fabricmc.loader.impl;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    /**
     * The default is a config folder resolved against the working directory when the class loads,
     * and env below starts as the client; Fabric Loader takes both from the game directory and the
     * side it launched.
     */
    private volatile Path configDir = Path.of("config").toAbsolutePath();
    private volatile EnvType env = EnvType.CLIENT;
    /**
     * No setter exists, so isDevelopmentEnvironment is always false in this stub, whereas Fabric
     * Loader reports whether the game runs in a development setup.
     */
    private volatile boolean development;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final Map<String, List<Object>> entrypoints = new LinkedHashMap<>();

    private FabricLoaderImpl() {}

    /** A loaded mod: its container and metadata in one. */
    public record Mod(String id, String name, String version) implements ModContainer, ModMetadata {
        public ModMetadata getMetadata() { return this; }
        public String getId() { return id; }
        public String getName() { return name; }
        public Version getVersion() { return () -> version; }
    }

    // ---- launcher surface ----
    public void setConfigDir(Path dir) { configDir = dir; }

    public void setEnvironmentType(EnvType type) { env = type; }

    public synchronized ModContainer addMod(String id, String name, String version) {
        Mod mod = new Mod(id, name, version);
        if (mods.putIfAbsent(id, mod) != null) throw new IllegalStateException("Duplicate mod id " + id);
        return mod;
    }

    public synchronized void addEntrypoint(String key, Object instance) {
        entrypoints.computeIfAbsent(key, k -> new ArrayList<>()).add(instance);
    }

    // ---- FabricLoader ----
    public Path getConfigDir() { return configDir; }

    public synchronized Optional<ModContainer> getModContainer(String id) { return Optional.ofNullable(mods.get(id)); }

    public synchronized boolean isModLoaded(String id) { return mods.containsKey(id); }

    public EnvType getEnvironmentType() { return env; }

    public boolean isDevelopmentEnvironment() { return development; }

    public synchronized <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Object o : entrypoints.getOrDefault(key, List.of())) {
            if (!type.isInstance(o)) throw new IllegalStateException("Entrypoint '" + key + "' " + o.getClass().getName() + " is not a " + type.getName());
            out.add(type.cast(o));
        }
        return out;
    }
}
