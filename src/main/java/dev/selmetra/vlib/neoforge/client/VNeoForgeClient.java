package dev.selmetra.vlib.neoforge.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.selmetra.vlib.client.ClientCommandTree;
import dev.selmetra.vlib.client.VClient;
import dev.selmetra.vlib.client.WorldFrame;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The NeoForge implementation of {@link VClient.ClientServices}.
 *
 * <p>It must be created while the mod is being constructed, and only then:
 * key binds and client setup are fired through the mod event bus, once each.
 * A mod that installed later would register its setup into a bus that has
 * finished the event, and the only visible effect would be that nothing had
 * ever been set up. So the construction window is remembered, and a call
 * arriving after it fails by name instead.
 */
public final class VNeoForgeClient implements VClient.ClientServices {

	private final IEventBus modBus;
	private final ModContainer container;

	/**
	 * These fields are guarded by this. The *Closed flags turn true when the event reaches this
	 * mod, or at the first tick if it never did. The *Late flags mark an event that had passed
	 * before install. The *Asked flags record that a request was queued for that event.
	 */
	private boolean keyMappingsClosed;
	private boolean installedLate;
	private boolean keyMappingsAsked;
	private boolean clientSetupClosed;
	private boolean clientSetupLate;
	private boolean clientSetupAsked;
	// Volatile: read on every tick outside the lock.
	private volatile boolean lateInstallSettled;

	private VNeoForgeClient(IEventBus modBus, ModContainer container) {
		this.modBus = modBus;
		this.container = container;
	}

	/**
	 * Installs NeoForge's client services. Call it first in the constructor of a
	 * {@code dist = Dist.CLIENT} mod.
	 */
	public static void install(IEventBus modBus, ModContainer container) {
		// Null arguments fail here, at install, rather than later inside an event listener.
		VNeoForgeClient client = new VNeoForgeClient(
				Objects.requireNonNull(modBus, "modBus"),
				Objects.requireNonNull(container, "container"));
		VClient.install(client);
		// These are mod bus events, so the game bus can never see them.
		modBus.addListener((RegisterKeyMappingsEvent ignored) -> {
			// The lock matters because the event may fire on another thread than the one that
			// calls keyMapping or clientSetup, and both read this flag under the same lock.
			synchronized (client) {
				client.keyMappingsClosed = true;
			}
		});
		modBus.addListener((FMLClientSetupEvent ignored) -> {
			synchronized (client) {
				client.clientSetupClosed = true;
			}
		});
		// The first client tick comes after both events, so anything still open then
		// was installed too late.
		NeoForge.EVENT_BUS.addListener((ClientTickEvent.Pre ignored) -> {
			// The volatile read keeps ticks after the first out of the synchronized method.
			if (!client.lateInstallSettled) {
				client.checkLateInstall();
			}
		});
	}

	/**
	 * Settles once, on the first tick without load errors. A missed event is marked both closed
	 * and late, so later calls fail with the "before install" message. If a request had already
	 * been queued for a missed event, it throws here, on the tick.
	 */
	private synchronized void checkLateInstall() {
		// A failed load is reported by NeoForge itself; this check waits.
		if (ModLoader.hasErrors()) {
			// lateInstallSettled stays false, so the check runs again on the next tick.
			return;
		}
		// Set before the throws below, so a failure is raised on one tick only, not on every tick.
		lateInstallSettled = true;
		boolean keysLate = !keyMappingsClosed;
		boolean setupLate = !clientSetupClosed;
		if (keysLate) {
			installedLate = true;
			keyMappingsClosed = true;
		}
		if (setupLate) {
			clientSetupLate = true;
			clientSetupClosed = true;
		}
		if (keysLate && keyMappingsAsked) {
			throw new IllegalStateException(
					"VClient.keyMapping was called, but NeoForge's RegisterKeyMappingsEvent"
							+ " never reached " + container.getModId() + ": VNeoForgeClient.install"
							+ " came after the event, so the keys were never registered; install it"
							+ " from the mod's constructor");
		}
		if (setupLate && clientSetupAsked) {
			throw new IllegalStateException(
					"VClient.clientSetup was called, but NeoForge's FMLClientSetupEvent"
							+ " never reached " + container.getModId() + ": VNeoForgeClient.install"
							+ " came after the event, so the setup never ran; install it"
							+ " from the mod's constructor");
		}
	}

	@Override
	public void clientSetup(Runnable action) {
		synchronized (this) {
			// Checked before clientSetupClosed, because a late install sets both flags and the
			// late message is the more precise one.
			if (clientSetupLate) {
				throw new IllegalStateException("VClient.clientSetup was called after NeoForge's FMLClientSetupEvent,"
						+ " which fired before VNeoForgeClient.install: install it, and call clientSetup, from the mod's"
						+ " constructor");
			}
			if (clientSetupClosed) {
				throw new IllegalStateException("VClient.clientSetup was called after NeoForge's FMLClientSetupEvent:"
						+ " call it from the mod's constructor");
			}
			clientSetupAsked = true;
		}
		// The listener is added after the lock is released; the action is queued rather than run
		// inside the event.
		modBus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(action));
	}

	@Override
	public void clientTick(VClient.Phase phase, Runnable action) {
		if (phase == VClient.Phase.START) {
			// START maps to Pre; every other phase maps to Post.
			NeoForge.EVENT_BUS.addListener((ClientTickEvent.Pre ignored) -> action.run());
		} else {
			NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post ignored) -> action.run());
		}
	}

	@Override
	public void keyMapping(VClient.Key key) {
		synchronized (this) {
			if (installedLate) {
				throw new IllegalStateException("VClient.keyMapping was called after NeoForge's RegisterKeyMappingsEvent,"
						+ " which fired before VNeoForgeClient.install: install it, and register key mappings, from the"
						+ " mod's constructor");
			}
			if (keyMappingsClosed) {
				throw new IllegalStateException("VClient.keyMapping was called after NeoForge's RegisterKeyMappingsEvent:"
						+ " register key mappings from the mod's constructor");
			}
			keyMappingsAsked = true;
		}
		// key.make() runs when the event fires, not at this call.
		modBus.addListener((RegisterKeyMappingsEvent event) -> event.register(key.make()));
	}

	@Override
	public InputConstants.Key boundKey(KeyMapping key) {
		return key.getKey();
	}

	@Override
	public boolean modifierActive(KeyMapping key) {
		return key.getKeyModifier().isActive(key.getKeyConflictContext());
	}

	@Override
	public void hud(VClient.HudLayer layer) {
		NeoForge.EVENT_BUS.addListener((RenderGuiEvent.Post event) ->
				layer.render(event.getGuiGraphics(), event.getPartialTick().getGameTimeDeltaPartialTick(false)));
	}

	@Override
	public void renderWorld(Consumer<WorldFrame> renderer) {
		NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent event) -> {
			// RenderLevelStageEvent fires once per stage each frame; keeping only AFTER_PARTICLES
			// runs the renderer once per frame.
			if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
				return;
			}
			renderer.accept(new WorldFrame(event.getPoseStack(), event.getCamera(),
					event.getPartialTick().getGameTimeDeltaPartialTick(false)));
		});
	}

	@Override
	public void clientCommands(ClientCommandTree tree) {
		NeoForge.EVENT_BUS.addListener((RegisterClientCommandsEvent event) -> {
			event.getDispatcher().register(tree.build(Vec3Argument::getVec3));
		});
	}

	@Override
	public void configScreen(Function<Screen, Screen> factory) {
		// The mod argument is ignored; the factory receives only the parent screen.
		container.registerExtensionPoint(IConfigScreenFactory.class,
				(IConfigScreenFactory) (mod, parent) -> factory.apply(parent));
	}

	@Override
	public void disconnect(Runnable action) {
		// LoggingOut can fire without a player; only a real disconnect runs the action.
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
			if (event.getPlayer() != null) {
				action.run();
			}
		});
	}
}
