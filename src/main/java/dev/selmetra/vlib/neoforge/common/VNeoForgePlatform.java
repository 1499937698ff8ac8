package dev.selmetra.vlib.neoforge.common;

import dev.selmetra.vlib.common.RegistryRef;
import dev.selmetra.vlib.common.VPlatform;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The NeoForge implementation of {@link VPlatform.Services}: the mod event bus
 * for registration, the game bus for everything else.
 *
 * <p>It must be created while the mod is being constructed, and only then:
 * the mod bus fires each of its events once per run. A mod that installed
 * later would register its content into a bus that has finished registration,
 * and a common setup placed there would never run. So the construction window
 * is remembered, and a call arriving after it fails by name, either at the
 * call or when mod loading finishes.
 */
public final class VNeoForgePlatform implements VPlatform.Services {

	/**
	 * Holds the latest install, which gameTests reads without a lock; a second install replaces
	 * it.
	 */
	private static volatile VNeoForgePlatform installed;

	private final IEventBus modBus;
	private final String modId;
	/**
	 * registered holds the registries whose RegisterEvent has reached this mod. asked holds those
	 * register() queued an entry for. Both are guarded by this, and checkLateInstall compares
	 * them.
	 */
	private final Set<ResourceKey<?>> registered = new HashSet<>();
	private final Set<ResourceKey<?>> asked = new HashSet<>();
	/**
	 * commonSetupReached is also forced true in checkLateInstall, so commonSetup is refused after
	 * loading even if the event never arrived.
	 */
	private boolean commonSetupAsked;
	private boolean commonSetupReached;
	// Whether mod loading has finished; mod bus registration is over by then.
	private boolean loadComplete;

	private VNeoForgePlatform(IEventBus modBus, String modId) {
		this.modBus = modBus;
		this.modId = modId;
	}

	/**
	 * Installs NeoForge's platform services, using the mod bus of the given
	 * container.
	 */
	public static void install(ModContainer container) {
		Objects.requireNonNull(container, "container");
		// A container without an event bus fails here with a named message, not at the first
		// addListener.
		IEventBus modBus = Objects.requireNonNull(container.getEventBus(), "the mod container has no event bus");
		VNeoForgePlatform platform = new VNeoForgePlatform(modBus, container.getModId());
		VPlatform.install(platform);
		// Assigned only after VPlatform.install returns; if that throws, gameTests still sees the
		// previous value.
		installed = platform;
		// Records each registry as its RegisterEvent fires.
		modBus.addListener((RegisterEvent event) -> {
			synchronized (platform) {
				platform.registered.add(event.getRegistryKey());
			}
		});
		modBus.addListener((FMLCommonSetupEvent ignored) -> {
			synchronized (platform) {
				platform.commonSetupReached = true;
			}
		});
		// Fires only once every mod has loaded, so it is where requests that never
		// reached their event can be found.
		modBus.addListener((FMLLoadCompleteEvent ignored) -> platform.checkLateInstall());
	}

	/**
	 * Registers {@code @GameTest} holders. Call it from the mod's own constructor,
	 * after {@link #install(ModContainer)}.
	 */
	public static void gameTests(Class<?>... holders) {
		VNeoForgePlatform platform = installed;
		if (platform == null) {
			throw new IllegalStateException(
					"VNeoForgePlatform.gameTests was called before VNeoForgePlatform.install:"
							+ " install it from the mod's constructor first");
		}
		// Cloned so later edits to the caller's array cannot change which classes register. Empty
		// and null entries are rejected now rather than when the event fires.
		Class<?>[] copy = Objects.requireNonNull(holders, "holders").clone();
		if (copy.length == 0) {
			throw new IllegalArgumentException("VNeoForgePlatform.gameTests needs at least one class");
		}
		for (Class<?> holder : copy) {
			Objects.requireNonNull(holder, "holder");
		}
		synchronized (platform) {
			if (platform.loadComplete) {
				throw new IllegalStateException(
						"VNeoForgePlatform.gameTests was called after NeoForge finished loading mods:"
								+ " register GameTests from the mod's constructor");
			}
		}
		// The listener is added after the lock is released; only loadComplete is checked before
		// it.
		platform.modBus.addListener((RegisterGameTestsEvent event) -> {
			for (Class<?> holder : copy) {
				event.register(holder);
			}
		});
	}

	/**
	 * Runs once every mod has loaded. A registry or common setup that was asked
	 * for but whose event never reached this mod means the install came too late,
	 * and is reported by name.
	 */
	private void checkLateInstall() {
		// Names are collected under the lock and thrown after it is released. For example, if
		// asked holds the item and block registries but only the block one was registered, the
		// message names "RegisterEvent for minecraft:item".
		ArrayList<String> missed = new ArrayList<>();
		synchronized (this) {
			// Set first, so from here on register, commonSetup and gameTests fail at the call
			// instead of queuing work that can never run.
			loadComplete = true;
			for (ResourceKey<?> registry : asked) {
				if (!registered.contains(registry)) {
					missed.add("RegisterEvent for " + registry.location());
				}
			}
			if (commonSetupAsked && !commonSetupReached) {
				missed.add("FMLCommonSetupEvent");
			}
			// Marks setup as passed whether or not it arrived, so any later commonSetup call is
			// refused.
			commonSetupReached = true;
		}
		if (!missed.isEmpty()) {
			throw new IllegalStateException("VPlatform calls were made, but NeoForge's "
					+ String.join(", ", missed) + " never reached " + modId
					+ ": VNeoForgePlatform.install came after them, so they never ran; install it from the mod's"
					+ " constructor");
		}
	}

	@Override
	public Path configDir() {
		return FMLPaths.CONFIGDIR.get();
	}

	@Override
	public Optional<String> modVersion(String id) {
		return ModList.get().getModContainerById(id)
				.map(mod -> mod.getModInfo().getVersion().toString());
	}

	@Override
	public boolean isModLoaded(String id) {
		return ModList.get().isLoaded(id);
	}

	@Override
	public boolean isClient() {
		return FMLEnvironment.dist.isClient();
	}

	@Override
	public boolean isDevelopment() {
		return !FMLEnvironment.production;
	}

	@Override
	public void commonSetup(Runnable action) {
		// A setup registered after the event has fired would never run, so it is refused.
		synchronized (this) {
			if (commonSetupReached || loadComplete) {
				throw new IllegalStateException("VPlatform.commonSetup was called after NeoForge's"
						+ " FMLCommonSetupEvent reached " + modId + ": call it from the mod's constructor");
			}
			commonSetupAsked = true;
		}
		// enqueueWork runs the action on the main thread.
		modBus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(action));
	}

	@Override
	public void serverStarting(Consumer<MinecraftServer> action) {
		NeoForge.EVENT_BUS.addListener((ServerStartingEvent event) -> action.accept(event.getServer()));
	}

	@Override
	public void serverStarted(Consumer<MinecraftServer> action) {
		NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> action.accept(event.getServer()));
	}

	@Override
	public void serverStopping(Consumer<MinecraftServer> action) {
		NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> action.accept(event.getServer()));
	}

	@Override
	public void serverStopped(Consumer<MinecraftServer> action) {
		NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> action.accept(event.getServer()));
	}

	@Override
	public void serverTick(VPlatform.Phase phase, Consumer<MinecraftServer> action) {
		if (phase == VPlatform.Phase.START) {
			NeoForge.EVENT_BUS.addListener((ServerTickEvent.Pre event) -> action.accept(event.getServer()));
		} else {
			NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> action.accept(event.getServer()));
		}
	}

	@Override
	public void levelLoad(Consumer<ServerLevel> action) {
		NeoForge.EVENT_BUS.addListener((LevelEvent.Load event) -> {
			// LevelEvent also fires for client levels; only a ServerLevel reaches the action.
			if (event.getLevel() instanceof ServerLevel level) {
				action.accept(level);
			}
		});
	}

	@Override
	public void levelUnload(Consumer<ServerLevel> action) {
		NeoForge.EVENT_BUS.addListener((LevelEvent.Unload event) -> {
			if (event.getLevel() instanceof ServerLevel level) {
				action.accept(level);
			}
		});
	}

	@Override
	public void playerJoin(Consumer<ServerPlayer> action) {
		NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
			if (event.getEntity() instanceof ServerPlayer player) {
				action.accept(player);
			}
		});
	}

	@Override
	public void playerLeave(Consumer<ServerPlayer> action) {
		NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
			if (event.getEntity() instanceof ServerPlayer player) {
				action.accept(player);
			}
		});
	}

	@Override
	public <T> RegistryRef<T> register(String call, ResourceKey<? extends Registry<? super T>> registry,
			ResourceLocation id, Supplier<T> factory) {
		synchronized (this) {
			// Once the registry's event has fired, a new entry would never be registered.
			if (registered.contains(registry) || commonSetupReached || loadComplete) {
				throw new IllegalStateException("VPlatform." + call + "(" + id
						+ ") was called after NeoForge registered " + registry.location()
						+ ": register from the mod's constructor");
			}
			// Recorded so checkLateInstall can name this registry if its event never reaches the
			// mod.
			asked.add(registry);
		}
		// Filled in when RegisterEvent builds the entry; the ref reads it later.
		AtomicReference<T> value = new AtomicReference<>();
		modBus.addListener((RegisterEvent event) ->
				event.register(registry, id, () -> {
					// The factory runs only when this registry's RegisterEvent builds the entry,
					// and the built value is stored for the ref.
					T made = factory.get();
					value.set(made);
					return made;
				}));
		// Reading the ref before the entry is built throws instead of returning null.
		return new RegistryRef<>(id, () -> {
			T made = value.get();
			if (made == null) {
				throw new IllegalStateException(id + " was read before NeoForge registered it");
			}
			return made;
		});
	}

	@Override
	public void creativeTab(ResourceKey<CreativeModeTab> tab, Supplier<? extends ItemLike> item) {
		modBus.addListener((BuildCreativeModeTabContentsEvent event) -> {
			// The event fires for every tab; only the matching key receives the item, and
			// item.get() is called only then, at tab build time.
			if (event.getTabKey().equals(tab)) {
				event.accept(item.get());
			}
		});
	}

	@Override
	public void reloadListener(ResourceLocation id, PreparableReloadListener listener) {
		// Added through the game bus; the id is not needed here.
		NeoForge.EVENT_BUS.addListener((AddReloadListenerEvent event) -> event.addListener(listener));
	}
}
