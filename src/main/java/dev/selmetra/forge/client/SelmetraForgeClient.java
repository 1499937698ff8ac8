/*
 * Forge's client-side SelmetraClientPlatform: SelmetraForge calls start on a client, which
 * installs the vlib client layer on the mod bus, installs the one instance of this class, wires
 * common client code, defers the Curios renderer and registers client settings. The overrides
 * forward to ForgeClientSettings and SelmetraForgeRenderTypes.
 */
package dev.selmetra.forge.client;

import dev.selmetra.common.ClientLook;
import dev.selmetra.common.settings.SaveResult;
import dev.selmetra.forge.integration.CuriosClientIntegration;
import dev.selmetra.game.client.SelmetraClient;
import dev.selmetra.game.client.SelmetraClientPlatform;
import dev.selmetra.vlib.client.VClient;
import dev.selmetra.vlib.common.VPlatform;
import dev.selmetra.vlib.forge.client.VForgeClient;

import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.eventbus.api.IEventBus;

/** Forge's half of the client. */
public final class SelmetraForgeClient implements SelmetraClientPlatform {
    private SelmetraForgeClient() {}

    /** Client start: platform, client wiring, Curios renderer, settings. */
    public static void start(IEventBus modBus) {
        VForgeClient.install("selmetra", modBus);
        SelmetraClientPlatform.install(new SelmetraForgeClient());
        SelmetraClient.wire();
        // Deferred to client setup and guarded by the Curios check, so the Curios client classes
        // are touched only when that mod is present.
        VClient.clientSetup(() -> {
            if (VPlatform.isModLoaded("curios")) CuriosClientIntegration.register();
        });
        ForgeClientSettings.register();
    }

    @Override
    public ClientLook look() {
        return ForgeClientSettings.look();
    }

    @Override
    public RenderType printsRenderType() {
        return SelmetraForgeRenderTypes.PRINTS;
    }

    @Override
    public Object clientValue(String key) {
        return ForgeClientSettings.value(key);
    }

    @Override
    public SaveResult saveClient(Map<String, Object> changes) {
        return ForgeClientSettings.save(changes);
    }

    @Override
    public void beforeStopping(Runnable action) {
        // A later call replaces the earlier action; only the last one runs at shutdown, before the
        // client settings file closes.
        ForgeClientSettings.beforeStopping(action);
    }
}
