package dev.selmetra.fabric.client;

import dev.selmetra.common.ClientLook;
import dev.selmetra.common.settings.SaveResult;
import dev.selmetra.fabric.integration.TrinketsClientIntegration;
import dev.selmetra.game.client.SelmetraClient;
import dev.selmetra.game.client.SelmetraClientPlatform;
import dev.selmetra.vlib.client.VClient;
import dev.selmetra.vlib.common.VPlatform;
import dev.selmetra.vlib.fabric.client.VFabricClient;

import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.minecraft.class_1087;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Client-side wiring: installs the client platform, loads the worn tracker model through Fabric's plugin, and
 * binds the live client settings file.
 */
public final class SelmetraFabricClient implements ClientModInitializer, SelmetraClientPlatform {

    public static final class_2960 WORN = class_2960.method_60655("selmetra", "item/tracker_worn");

    @Override
    public void onInitializeClient() {
        // The client platform layer goes in before this instance is installed and before wiring
        // and settings registration use VClient.
        VFabricClient.install();
        SelmetraClientPlatform.install(this);
        SelmetraClient.wire();
        FabricClientSettings.register();
        // The worn model is baked only because it is added here; wornModel looks it up by the same
        // WORN id.
        ModelLoadingPlugin.register(context -> context.addModels(WORN));
        VClient.clientSetup(() -> {
            // Trinkets is a soft dependency: only reference its integration class when it is actually present.
            if (VPlatform.isModLoaded("trinkets")) {
                TrinketsClientIntegration.register();
            }
        });
    }

    /** The worn-tracker model, looked up fresh from the baked registry (the plugin baked it under {@link #WORN}). */
    public static class_1087 wornModel() {
        return class_310.method_1551().method_1554().getModel(WORN);
    }

    @Override
    public ClientLook look() {
        return FabricClientSettings.look();
    }

    @Override
    public class_1921 printsRenderType() {
        return SelmetraFabricRenderTypes.PRINTS;
    }

    @Override
    public Object clientValue(String key) {
        return FabricClientSettings.value(key);
    }

    @Override
    public SaveResult saveClient(Map<String, Object> changes) {
        return FabricClientSettings.save(changes);
    }

    @Override
    public void beforeStopping(Runnable action) {
        FabricClientSettings.beforeStopping(action);
    }
}
