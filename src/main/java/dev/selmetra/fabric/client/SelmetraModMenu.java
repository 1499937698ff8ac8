package dev.selmetra.fabric.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.selmetra.vlib.client.VClient;

/** ModMenu's entrypoint, so the settings screen opens from the mod list. */
public final class SelmetraModMenu implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // parent is passed through as the screen to return to.
        return parent -> VClient.configScreen().apply(parent);
    }
}
