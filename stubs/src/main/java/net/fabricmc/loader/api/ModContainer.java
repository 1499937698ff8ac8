// Stand-in for Fabric Loader's mod container, so the mod can build and run without the game.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {
    ModMetadata getMetadata();
}
