/*
 * Forge entry point whose constructor does all the wiring in a fixed order: the vlib platform and
 * network layers first, then SelmetraPlatform.install(this) so common code reaches the getters
 * below, then the track channel, the tracker item, the server settings and the creative-tab entry.
 * It then hooks TrackServer and ServerProfiles to server tick, join, stop, level unload and reload
 * events, and starts the client half only on a client. Each SelmetraPlatform method forwards to
 * ForgeSettings or to TRACKER.
 */
package dev.selmetra.forge;

import dev.selmetra.common.SurfacePolicy;
import dev.selmetra.common.TrackRules;
import dev.selmetra.common.settings.SaveResult;
import dev.selmetra.common.settings.ServerSettings;
import dev.selmetra.forge.client.SelmetraForgeClient;
import dev.selmetra.forge.integration.CuriosIntegration;
import dev.selmetra.game.ServerProfiles;
import dev.selmetra.game.SelmetraPlatform;
import dev.selmetra.game.TrackPayload;
import dev.selmetra.game.TrackServer;
import dev.selmetra.game.TrackerItem;
import dev.selmetra.vlib.common.RegistryRef;
import dev.selmetra.vlib.common.VPlatform;
import dev.selmetra.vlib.forge.common.VForgePlatform;
import dev.selmetra.vlib.forge.network.VForgeNetwork;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Forge entry point: installs the platform layer, registers the tracker item and the
 * server hooks, and starts the client half on the client.
 */
@Mod("selmetra")
public final class SelmetraForge implements SelmetraPlatform {
    /**
     * Set once in the constructor and null before it; CuriosIntegration and
     * CuriosClientIntegration read it, so they rely on the constructor having run.
     */
    public static RegistryRef<TrackerItem> TRACKER;

    public SelmetraForge() {
        VForgePlatform.install("selmetra");
        VForgeNetwork.install("selmetra");
        SelmetraPlatform.install(this);
        TrackPayload.createChannel();
        // Registered before the creative-tab call, which receives this ref.
        TRACKER = VPlatform.item(new ResourceLocation("selmetra", "tracker"), TrackerItem::new);
        ForgeSettings.register();
        VPlatform.creativeTab(CreativeModeTabs.f_256869_, TRACKER);

        VPlatform.serverTick(VPlatform.Phase.END, TrackServer::tick);
        VPlatform.playerJoin(TrackServer::playerJoined);
        // One of two stop hooks: this one resets TrackServer, and the second below passes the
        // server to ServerProfiles::forget.
        VPlatform.serverStopped(server -> TrackServer.reset());
        VPlatform.levelUnload(TrackServer::unload);
        VPlatform.reloadListener(
                new ResourceLocation("selmetra", "profiles"), new ServerProfiles());
        VPlatform.serverStopped(ServerProfiles::forget);

        // The client classes are reached only on the client distribution; start gets the mod event
        // bus.
        if (FMLEnvironment.dist.isClient()) {
            SelmetraForgeClient.start(FMLJavaModLoadingContext.get().getModEventBus());
        }
    }

    @Override
    public TrackRules rules() {
        return ForgeSettings.rules();
    }

    @Override
    public SurfacePolicy surfacePolicy() {
        return ForgeSettings.surfacePolicy();
    }

    @Override
    public ServerSettings serverSettings() {
        return ForgeSettings.serverSettings();
    }

    @Override
    public Object serverValue(String key) {
        return ForgeSettings.value(key);
    }

    @Override
    public SaveResult writeServer(Map<String, Object> changes) {
        return ForgeSettings.writeServer(changes);
    }

    @Override
    public Item tracker() {
        return TRACKER.get();
    }

    @Override
    public boolean accessoryWorn(LivingEntity entity) {
        // The Curios classes are only touched when the mod is loaded.
        return VPlatform.isModLoaded("curios") && CuriosIntegration.wornBy(entity);
    }
}
