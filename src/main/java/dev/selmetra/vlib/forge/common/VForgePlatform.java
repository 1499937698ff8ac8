/*
 * Implements VPlatform's services on Forge. Most hooks add a Forge-bus listener that forwards the
 * server, level or player to the given consumer, while registration, common setup and GameTests
 * listen on the mod bus. Because those mod-bus events fire once during loading, the instance
 * records which registries' RegisterEvent and whether FMLCommonSetupEvent reached it, and rejects
 * requests made after those points. At FMLLoadCompleteEvent it throws if any accepted request
 * targeted an event that had already passed before install. All this bookkeeping is guarded by the
 * instance lock, and the latest installed instance is kept statically for gameTests.
 */
package dev.selmetra.vlib.forge.common;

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
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.RegisterEvent;

/**
 * The Forge implementation of {@link VPlatform}.
 */
public final class VForgePlatform implements VPlatform.Services {

    /**
     * Latest instance installed, read by the static gameTests without locking, hence volatile; a
     * second install replaces it.
     */
    private static volatile VForgePlatform installed;

    /**
     * Taken from FML's Java mod loading context at install, not passed in by the caller.
     */
    private final IEventBus modBus;
    private final String modId;

    // Registries whose RegisterEvent reached this mod, and those a register call asked for.
    private final Set<ResourceKey<?>> registered = new HashSet<>();
    /**
     * Filled by register, so checkLateInstall can tell which requested registries never saw their
     * event.
     */
    private final Set<ResourceKey<?>> asked = new HashSet<>();
    /**
     * Recorded so checkLateInstall can report a setup action that never ran.
     */
    private boolean commonSetupAsked;
    /**
     * Also forced true at load complete, so afterwards it means the setup window is over even if
     * the event never arrived.
     */
    private boolean commonSetupReached;
    /**
     * Once true, gameTests, commonSetup and register all refuse to add listeners.
     */
    private boolean loadComplete;

    private VForgePlatform(IEventBus modBus, String modId) {
        this.modBus = modBus;
        this.modId = modId;
    }

    /**
     * Installs the Forge implementation behind {@link
     * dev.selmetra.vlib.common.VPlatform#register} and the late-install checks. Call once per mod, from
     * the mod's constructor, before anything registers content.
     *
     * @throws IllegalStateException when {@code modId} is {@code minecraft} or {@code forge}, or
     *     Forge's active mod is not {@code modId} — which is what calling this in the wrong phase
     *     looks like
     */
    public static void install(String modId) {
        Objects.requireNonNull(modId, "modId");
        String active = ModLoadingContext.get().getActiveContainer().getModId();
        if (modId.equals("minecraft") || modId.equals("forge") || !active.equals(modId)) {
            throw new IllegalStateException("VForgePlatform.install(" + modId + ") was called while Forge's active mod is "
                    + active + ": call it from that mod's @Mod constructor");
        }
        VForgePlatform platform = new VForgePlatform(FMLJavaModLoadingContext.get().getModEventBus(), modId);
        dev.selmetra.vlib.common.VPlatform.install(platform);
        // Published only after VPlatform.install returns, so gameTests never sees an instance that
        // failed to install.
        installed = platform;
        // Track which events reached this mod; at load complete, check what was missed.
        platform.modBus.addListener((RegisterEvent event) -> {
            synchronized (platform) {
                // Each registry whose event reached this listener is closed to later register
                // calls.
                platform.registered.add(event.getRegistryKey());
            }
        });
        platform.modBus.addListener((FMLCommonSetupEvent event) -> {
            synchronized (platform) {
                platform.commonSetupReached = true;
            }
        });
        // Any exception from the check is thrown from this load-complete listener.
        platform.modBus.addListener((FMLLoadCompleteEvent event) -> platform.checkLateInstall());
    }

    /**
     * Registers GameTest holders with Forge's {@code RegisterGameTestsEvent}.
     *
     * @throws IllegalStateException when {@code install} has not run, or Forge already finished
     *     loading every mod
     * @throws IllegalArgumentException when no holder class is given
     */
    public static void gameTests(Class<?>... holders) {
        VForgePlatform platform = installed;
        if (platform == null) {
            throw new IllegalStateException("VForgePlatform.gameTests was called before VForgePlatform.install: install it from the mod's constructor first");
        }
        // Cloned so later changes to the caller's array do not alter which classes the listener
        // registers.
        Class<?>[] copy = Objects.requireNonNull(holders, "holders").clone();
        // Validated eagerly: an empty array or a null holder fails here rather than when the event
        // fires.
        if (copy.length == 0) throw new IllegalArgumentException("VForgePlatform.gameTests needs at least one class");
        for (Class<?> holder : copy) Objects.requireNonNull(holder, "holder");
        synchronized (platform) {
            if (platform.loadComplete) {
                throw new IllegalStateException("VForgePlatform.gameTests was called after Forge finished loading mods: register GameTests from the mod's constructor");
            }
        }
        // Each class is passed to event.register on every RegisterGameTestsEvent.
        platform.modBus.addListener((RegisterGameTestsEvent event) -> {
            for (Class<?> holderClass : copy) event.register(holderClass);
        });
    }

    /**
     * Called from the load-complete listener. Each requested registry whose RegisterEvent never
     * arrived, and commonSetup requested without FMLCommonSetupEvent arriving, adds one name, and
     * a single exception lists them all. Example: if asked holds two registries and registered
     * holds only the second, the message names only the first registry's RegisterEvent.
     */
    private void checkLateInstall() {
        // Collected under the lock, thrown after it.
        ArrayList<String> missed = new ArrayList<>();
        synchronized (this) {
            // Set first, so register, commonSetup or gameTests calls made after this point are
            // rejected.
            loadComplete = true;
            for (ResourceKey<?> registry : asked) {
                if (!registered.contains(registry)) missed.add("RegisterEvent for " + registry.m_135782_());
            }
            if (commonSetupAsked && !commonSetupReached) missed.add("FMLCommonSetupEvent");
            commonSetupReached = true;
        }
        if (!missed.isEmpty()) {
            throw new IllegalStateException("VPlatform calls were made, but Forge's " + String.join(", ", missed)
                    + " never reached " + modId
                    + ": VForgePlatform.install came after them, so they never ran; install it from the mod's constructor");
        }
    }

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public Optional<String> modVersion(String id) {
        // Empty when no mod with that id is loaded; otherwise the string form of Forge's version
        // object.
        return ModList.get().getModContainerById(id).map(mod -> mod.getModInfo().getVersion().toString());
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
        // Development means FML is not running in production mode.
        return !FMLEnvironment.production;
    }

    @Override
    public void commonSetup(Runnable action) {
        synchronized (this) {
            // Also rejected once loading has completed, even if FMLCommonSetupEvent never reached
            // this mod.
            if (commonSetupReached || loadComplete) {
                throw new IllegalStateException("VPlatform.commonSetup was called after Forge's FMLCommonSetupEvent reached "
                        + modId + ": call it from the mod's constructor");
            }
            // Set under the lock before the listener is added, so the load-complete check cannot
            // miss this request.
            commonSetupAsked = true;
        }
        modBus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(action));
    }

    @Override
    public void serverStarting(Consumer<MinecraftServer> action) {
        MinecraftForge.EVENT_BUS.addListener((ServerStartingEvent event) -> action.accept(event.getServer()));
    }

    @Override
    public void serverStarted(Consumer<MinecraftServer> action) {
        MinecraftForge.EVENT_BUS.addListener((ServerStartedEvent event) -> action.accept(event.getServer()));
    }

    @Override
    public void serverStopping(Consumer<MinecraftServer> action) {
        MinecraftForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> action.accept(event.getServer()));
    }

    @Override
    public void serverStopped(Consumer<MinecraftServer> action) {
        MinecraftForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> action.accept(event.getServer()));
    }

    @Override
    public void serverTick(VPlatform.Phase phase, Consumer<MinecraftServer> action) {
        // Any phase other than START, including null, maps to END; the listener sees both phases
        // and filters to one.
        TickEvent.Phase wanted = phase == VPlatform.Phase.START ? TickEvent.Phase.START : TickEvent.Phase.END;
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent event) -> {
            if (event.phase == wanted) action.accept(event.getServer());
        });
    }

    @Override
    public void levelLoad(Consumer<ServerLevel> action) {
        MinecraftForge.EVENT_BUS.addListener((LevelEvent.Load event) -> {
            // Level events also fire for client levels; only server levels reach the consumer.
            if (event.getLevel() instanceof ServerLevel level) action.accept(level);
        });
    }

    @Override
    public void levelUnload(Consumer<ServerLevel> action) {
        MinecraftForge.EVENT_BUS.addListener((LevelEvent.Unload event) -> {
            // Same server-level filter as levelLoad.
            if (event.getLevel() instanceof ServerLevel level) action.accept(level);
        });
    }

    @Override
    public void playerJoin(Consumer<ServerPlayer> action) {
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            // Only ServerPlayer entities reach the consumer; any other entity type is skipped.
            if (event.getEntity() instanceof ServerPlayer player) action.accept(player);
        });
    }

    @Override
    public void playerLeave(Consumer<ServerPlayer> action) {
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) action.accept(player);
        });
    }

    @Override
    public <T> RegistryRef<T> register(String call, ResourceKey<? extends Registry<? super T>> registry,
                                       ResourceLocation id, Supplier<T> factory) {
        synchronized (this) {
            // A registry is closed once its own RegisterEvent has been seen, and every registry
            // closes at common setup or load complete. Example: after RegisterEvent for one
            // registry, registering into it throws, while a registry whose event has not arrived
            // still accepts entries.
            if (registered.contains(registry) || commonSetupReached || loadComplete) {
                throw new IllegalStateException("VPlatform." + call + "(" + id + ") was called after Forge registered "
                        + registry.m_135782_() + ": register from the mod's constructor");
            }
            // A repeated registry collapses into one set entry, which is enough for
            // checkLateInstall.
            asked.add(registry);
        }
        AtomicReference<T> value = new AtomicReference<>();
        // A listener is added per call; event.register acts only when the event is for the given
        // registry.
        modBus.addListener((RegisterEvent event) -> event.register(registry, id, () -> {
            T made = factory.get();
            // The factory runs at registration, and its result is stored so the returned ref hands
            // out that same instance.
            value.set(made);
            return made;
        }));
        // Before the RegisterEvent nothing is stored, so early reads throw instead of returning
        // null.
        return new RegistryRef<>(id, () -> {
            T made = value.get();
            if (made == null) throw new IllegalStateException(id + " was read before Forge registered it");
            return made;
        });
    }

    @Override
    public void creativeTab(ResourceKey<CreativeModeTab> tab, Supplier<? extends ItemLike> item) {
        modBus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            // Every tab build is checked against the key; item.get() runs only for the matching
            // tab, once each time it is built.
            if (event.getTabKey().equals(tab)) event.m_246326_(item.get());
        });
    }

    @Override
    public void reloadListener(ResourceLocation id, PreparableReloadListener listener) {
        // Added on every AddReloadListenerEvent; the id is not used here.
        MinecraftForge.EVENT_BUS.addListener((AddReloadListenerEvent event) -> event.addListener(listener));
    }
}
