// Stand-in for Fabric Loader's loader facade, so the mod can build and run without the game.
// The one instance is FabricLoaderImpl.INSTANCE, which a launcher fills before calling the entrypoints.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    Path getConfigDir();

    Optional<ModContainer> getModContainer(String id);

    boolean isModLoaded(String id);

    EnvType getEnvironmentType();

    boolean isDevelopmentEnvironment();

    /** The entrypoint objects declared under key (e.g. "main", "client", "modmenu") that are of type. */
    <T> List<T> getEntrypoints(String key, Class<T> type);
}
