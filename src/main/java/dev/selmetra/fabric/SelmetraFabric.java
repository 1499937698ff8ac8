package dev.selmetra.fabric;

import dev.selmetra.common.SurfacePolicy;
import dev.selmetra.common.TrackRules;
import dev.selmetra.common.settings.SaveResult;
import dev.selmetra.common.settings.ServerSettings;
import dev.selmetra.fabric.integration.TrinketsIntegration;
import dev.selmetra.game.ServerProfiles;
import dev.selmetra.game.SelmetraPlatform;
import dev.selmetra.game.TrackPayload;
import dev.selmetra.game.TrackServer;
import dev.selmetra.game.TrackerItem;
import dev.selmetra.vlib.common.RegistryRef;
import dev.selmetra.vlib.common.VPlatform;
import dev.selmetra.vlib.fabric.common.VFabricPlatform;
import dev.selmetra.vlib.fabric.network.VFabricNetwork;

import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_2960;
import net.minecraft.class_7706;

/**
 * Fabric entry point. The tracker {@link TrackerItem} is registered through vlib's {@code VPlatform}.
 */
public final class SelmetraFabric implements ModInitializer, SelmetraPlatform {

    /** The tracker item; common reads it through {@link SelmetraPlatform#tracker()}. */
    public static RegistryRef<TrackerItem> TRACKER;

    /**
     * The vlib platform and network layers go in first, and this instance is installed as
     * SelmetraPlatform before any registration runs through VPlatform or the payload channel is
     * created.
     */
    @Override
    public void onInitialize() {
        VFabricPlatform.install();
        VFabricNetwork.install();
        SelmetraPlatform.install(this);
        TrackPayload.createChannel();
        // TRACKER stays null until this line, so tracker() and both Trinkets integrations must not
        // run before onInitialize reaches it.
        TRACKER = VPlatform.item(class_2960.method_60655("selmetra", "tracker"), TrackerItem::new);
        FabricSettings.register();

        VPlatform.creativeTab(class_7706.field_41060, TRACKER);

        VPlatform.serverTick(VPlatform.Phase.END, TrackServer::tick);
        VPlatform.playerJoin(TrackServer::playerJoined);
        // Two stop listeners reset tracking state and forget profiles, so neither carries over
        // into the next server the same process starts.
        VPlatform.serverStopped(server -> TrackServer.reset());
        VPlatform.levelUnload(TrackServer::unload);

        // As a reload listener, profiles are read again on every data reload, not only at startup.
        VPlatform.reloadListener(class_2960.method_60655("selmetra", "profiles"), new ServerProfiles());
        VPlatform.serverStopped(ServerProfiles::forget);
    }

    @Override
    public TrackRules rules() {
        return FabricSettings.rules();
    }

    @Override
    public SurfacePolicy surfacePolicy() {
        return FabricSettings.surfacePolicy();
    }

    @Override
    public ServerSettings serverSettings() {
        return FabricSettings.serverSettings();
    }

    @Override
    public Object serverValue(String key) {
        return FabricSettings.serverValue(key);
    }

    @Override
    public SaveResult writeServer(Map<String, Object> changes) {
        return FabricSettings.writeServer(changes);
    }

    @Override
    public class_1792 tracker() {
        // Fails with a NullPointerException if called before onInitialize has assigned TRACKER.
        return TRACKER.get();
    }

    @Override
    public boolean accessoryWorn(class_1309 entity) {
        // Trinkets is a soft dependency, so the probe only runs where the mod is actually present.
        return VPlatform.isModLoaded("trinkets") && TrinketsIntegration.wornBy(entity);
    }
}
