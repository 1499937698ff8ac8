package dev.selmetra.fabric.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.selmetra.vlib.client.VClient;

import net.minecraft.class_437;

/** ModMenu's entrypoint, so the settings screen opens from the mod list. */
public final class SelmetraModMenu implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The result of apply is cast to the screen type ModMenu expects; parent is passed through
        // as the screen to return to.
        return parent -> (class_437) VClient.configScreen().apply(parent);
    }
}
