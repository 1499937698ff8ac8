// Stand-in for Fabric Loader's mod version, so the mod can build and run without the game.
package net.fabricmc.loader.api;

@FunctionalInterface
public interface Version {
    String getFriendlyString();
}
