package dev.selmetra.neoforge.client;

import dev.selmetra.common.ClientLook;
import dev.selmetra.common.settings.SaveResult;
import dev.selmetra.game.client.SelmetraClient;
import dev.selmetra.game.client.SelmetraClientPlatform;
import dev.selmetra.game.client.TrackRenderer;
import dev.selmetra.integration.CuriosClientIntegration;
import dev.selmetra.neoforge.SelmetraConfig;
import dev.selmetra.vlib.client.VClient;
import dev.selmetra.vlib.common.VPlatform;
import dev.selmetra.vlib.neoforge.client.VNeoForgeClient;

import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;

/** Client-only side of the NeoForge build: rendering and the client settings. */
@Mod(value = "selmetra", dist = Dist.CLIENT)
public final class SelmetraNeoForgeClient implements SelmetraClientPlatform {

	/** Runs when the game shuts down; a no-op until set through {@link #beforeStopping(Runnable)}. */
	private static volatile Runnable beforeStopping = () -> {};

	/**
	 * VNeoForgeClient.install comes first, and in this constructor. It supplies the client
	 * services that the VClient.clientSetup call below goes through, and that call is refused once
	 * FMLClientSetupEvent has fired.
	 */
	public SelmetraNeoForgeClient(IEventBus modBus, ModContainer container) {
		VNeoForgeClient.install(modBus, container);
		SelmetraClientPlatform.install(this);
		SelmetraClient.wire();

		// The action is queued with enqueueWork during client setup, so it runs later on the main
		// thread, not here.
		VClient.clientSetup(() -> {
			// The Curios slot renderer is only registered when Curios is present.
			if (VPlatform.isModLoaded("curios")) {
				CuriosClientIntegration.register();
			}
		});

		// Look settings change whenever the config file is reloaded from disk;
		// the render cache has to follow or it keeps replaying the old values.
		modBus.addListener((ModConfigEvent.Reloading event) -> {
			// The spec is compared by identity, so only the client spec clears the render cache;
			// reloads of the mod's other configs leave it alone.
			if (event.getConfig().getSpec() == SelmetraConfig.CLIENT) {
				TrackRenderer.invalidate();
			}
		});
		// And when the config is loaded: same cache.
		modBus.addListener((ModConfigEvent.Loading event) -> {
			if (event.getConfig().getSpec() == SelmetraConfig.CLIENT) {
				TrackRenderer.invalidate();
			}
		});
		// Runs the registered stop action when the game shuts down.
		NeoForge.EVENT_BUS.addListener((GameShuttingDownEvent event) -> beforeStopping.run());
	}

	/** The current look settings, read from the client config. */
	@Override
	public ClientLook look() {
		// Each call reads the live config values into a new ClientLook. Nothing is kept here, so
		// callers see an edit on their next call.
		return new ClientLook(SelmetraConfig.SIZE.get(), SelmetraConfig.OPACITY.get(), SelmetraConfig.INDENT.get(),
				SelmetraConfig.DRAW_DISTANCE.get(), SelmetraConfig.DRAW_CAP.get(), SelmetraConfig.PARTICLES.get(),
				SelmetraConfig.ANIMAL_COLOR.get(), SelmetraConfig.MOB_COLOR.get(), SelmetraConfig.PLAYER_COLOR.get());
	}

	@Override
	public RenderType printsRenderType() {
		return SelmetraRenderTypes.PRINTS;
	}

	@Override
	public Object clientValue(String key) {
		return SelmetraConfig.clientValue(key);
	}

	@Override
	public SaveResult saveClient(Map<String, Object> changes) {
		// Hands over TrackRenderer::invalidate, the same cache-clearing step the config load and
		// reload listeners run.
		return SelmetraConfig.writeClient(changes, TrackRenderer::invalidate);
	}

	@Override
	public void beforeStopping(Runnable action) {
		// A later call replaces the earlier action, so only the last one runs at shutdown.
		beforeStopping = action;
	}
}
