// Stand-in for Fabric Loader's client entrypoint interface, so the mod can build and run without the game.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
