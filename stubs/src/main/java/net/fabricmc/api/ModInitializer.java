// Stand-in for Fabric Loader's main entrypoint interface, so the mod can build and run without the game.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
