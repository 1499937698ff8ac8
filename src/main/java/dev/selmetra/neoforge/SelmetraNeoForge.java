/*
 * Acts as the NeoForge mod entry point and the SelmetraPlatform implementation. Its constructor
 * installs the platform and network layers, creates the track channel and registers the Tracker
 * item. It also registers both config specs and hooks the server, level, player and entity events
 * into TrackServer and ServerProfiles. Its platform methods forward config reads and writes to
 * SelmetraConfig, and report the Tracker item and whether one is worn in a Curios slot.
 */
package dev.selmetra.neoforge;

import dev.selmetra.common.SurfacePolicy;
import dev.selmetra.common.TrackRules;
import dev.selmetra.common.settings.SaveResult;
import dev.selmetra.common.settings.ServerSettings;
import dev.selmetra.game.ServerProfiles;
import dev.selmetra.game.SelmetraPlatform;
import dev.selmetra.game.TrackPayload;
import dev.selmetra.game.TrackServer;
import dev.selmetra.game.TrackerItem;
import dev.selmetra.integration.CuriosIntegration;
import dev.selmetra.vlib.common.RegistryRef;
import dev.selmetra.vlib.common.VPlatform;
import dev.selmetra.vlib.neoforge.common.VNeoForgePlatform;
import dev.selmetra.vlib.neoforge.network.VNeoForgeNetwork;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@Mod("selmetra")
public final class SelmetraNeoForge implements SelmetraPlatform {
  /**
   * Set only by the constructor; code elsewhere reads it through get(), so it must not run before
   * the mod is constructed.
   */
  public static RegistryRef<TrackerItem> TRACKER;

  public SelmetraNeoForge(IEventBus bus, ModContainer container) {
    VNeoForgePlatform.install(container);
    VNeoForgeNetwork.install(container);
    SelmetraPlatform.install(this);
    TrackPayload.createChannel();
    TRACKER = VPlatform.item(ResourceLocation.fromNamespaceAndPath("selmetra","tracker"),TrackerItem::new);
    container.registerConfig(ModConfig.Type.SERVER,SelmetraConfig.SERVER);
    container.registerConfig(ModConfig.Type.CLIENT,SelmetraConfig.CLIENT);
    // Loading and reloading both go through loaded(), so a live file edit stores the new ModConfig
    // again and invalidates the derived settings.
    bus.addListener((ModConfigEvent.Loading event)->SelmetraConfig.loaded(event.getConfig()));
    bus.addListener((ModConfigEvent.Reloading event)->SelmetraConfig.loaded(event.getConfig()));
    VPlatform.creativeTab(CreativeModeTabs.TOOLS_AND_UTILITIES,TRACKER::get);
    VPlatform.serverTick(VPlatform.Phase.END,TrackServer::tick);
    VPlatform.playerJoin(TrackServer::playerJoined);
    // Two serverStopped handlers are registered: this one resets track state, and the one below
    // makes ServerProfiles forget its data.
    VPlatform.serverStopped(server->TrackServer.reset());
    VPlatform.levelUnload(TrackServer::unload);
    VPlatform.reloadListener(ResourceLocation.fromNamespaceAndPath("selmetra","profiles"),new ServerProfiles());
    VPlatform.serverStopped(ServerProfiles::forget);
    // Registered on the game event bus rather than the mod bus; only living entities are passed to
    // TrackServer.
    NeoForge.EVENT_BUS.addListener((EntityTickEvent.Post event)->{
      if(event.getEntity() instanceof LivingEntity living)TrackServer.entityTick(living);
    });
  }

  @Override public TrackRules rules() {
    return SelmetraConfig.rules();
  }

  @Override public SurfacePolicy surfacePolicy() {
    return SelmetraConfig.surfacePolicy();
  }

  @Override public ServerSettings serverSettings() {
    return SelmetraConfig.serverSettings();
  }

  @Override public Object serverValue(String key) {
    return SelmetraConfig.serverValue(key);
  }

  @Override public SaveResult writeServer(Map<String,Object> changes) {
    return SelmetraConfig.writeServer(changes);
  }

  @Override public Item tracker() {
    return TRACKER.get();
  }

  @Override public boolean accessoryWorn(LivingEntity player) {
    // The && short-circuits, so Curios classes are reached only when curios is loaded; without it
    // the method returns false.
    return VPlatform.isModLoaded("curios") && CuriosIntegration.wornBy(player);
  }
}
