// Stand-in for Mod Menu's entrypoint interface ("modmenu"), so the mod can build and run without the game.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    /** A mod without a config screen keeps this default: its factory makes no screen. */
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
