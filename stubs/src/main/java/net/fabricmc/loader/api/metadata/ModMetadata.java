// Stand-in for Fabric Loader's mod metadata, so the mod can build and run without the game.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    String getId();

    String getName();

    Version getVersion();
}
