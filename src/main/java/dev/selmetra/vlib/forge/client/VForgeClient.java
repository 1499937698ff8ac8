/*
 * Connects the client hooks behind VClient to Forge events. Each hook call adds a listener, on the
 * mod bus or on MinecraftForge.EVENT_BUS, so the given action runs each time that event fires
 * later. Key mappings and client setup can only be requested before their one-time mod-bus events,
 * and three flags per event, guarded by the instance lock, track that window. install adds its own
 * closing listeners, and on client ticks checkLateInstall detects an install that came after those
 * events. It throws only when an accepted call depended on one of them.
 */
package dev.selmetra.vlib.forge.client;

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
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * The Forge implementation of {@link VClient}.
 *
 * <p>Key mappings and client setup hang off the mod bus; ticks, HUD layers, world rendering,
 * client commands and disconnects off the Forge bus. Install from the mod's constructor, before
 * Forge's mod loading passes {@code RegisterKeyMappingsEvent} and {@code FMLClientSetupEvent} by.
 */
public final class VForgeClient implements VClient.ClientServices {

    /**
     * Caller's mod bus; only the key-mapping and client-setup listeners go here, while every other
     * hook listens on MinecraftForge.EVENT_BUS.
     */
    private final IEventBus modBus;
    /**
     * Forge's active container at install time, kept so configScreen registers its extension point
     * on this mod.
     */
    private final ModContainer container;
    private final String modId;

    /**
     * Set by the install-time RegisterKeyMappingsEvent listener, or by checkLateInstall when that
     * event never reached this instance; once true, keyMapping refuses new keys.
     */
    private boolean keyMappingsClosed;
    /**
     * True only when checkLateInstall found the key event already passed before install, so
     * keyMapping reports the late install instead of a late call.
     */
    private boolean installedLate;
    /**
     * Records that at least one keyMapping call was accepted, which is what turns a late install
     * from harmless into an error.
     */
    private boolean keyMappingsAsked;

    /**
     * Same three-flag scheme as the key-mapping fields, for FMLClientSetupEvent and clientSetup.
     */
    private boolean clientSetupClosed;
    private boolean clientSetupLate;
    private boolean clientSetupAsked;

    /**
     * Volatile because the tick listener reads it without the lock; once true, ticks cost only
     * this read.
     */
    private volatile boolean lateInstallSettled;

    private VForgeClient(IEventBus modBus, ModContainer container) {
        this.modBus = modBus;
        this.container = container;
        this.modId = container.getModId();
    }

    /**
     * Installs the Forge client entry point and the late-install check behind {@code VClient}.
     * Call once from the mod constructor.
     */
    public static void install(String modId, IEventBus modBus) {
        Objects.requireNonNull(modId, "modId");
        Objects.requireNonNull(modBus, "modBus");
        ModContainer active = ModLoadingContext.get().getActiveContainer();
        // The active container must belong to modId, and the reserved ids minecraft and forge are
        // refused outright.
        if (modId.equals("minecraft") || modId.equals("forge") || !active.getModId().equals(modId)) {
            throw new IllegalStateException("VForgeClient.install(" + modId + ") was called while Forge's active mod is "
                    + active.getModId() + ": call it from that mod's @Mod constructor");
        }
        VForgeClient client = new VForgeClient(modBus, active);
        VClient.install(client);
        // Registered before any VClient call, so when the events fire these run first and close
        // both windows ahead of later calls.
        modBus.addListener((RegisterKeyMappingsEvent event) -> {
            synchronized (client) {
                client.keyMappingsClosed = true;
            }
        });
        modBus.addListener((FMLClientSetupEvent event) -> {
            synchronized (client) {
                client.clientSetupClosed = true;
            }
        });
        // Checked at the start of client ticks until the check has settled once.
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> {
            // Checked only in the START phase, so at most one attempt per client tick until it
            // settles.
            if (!client.lateInstallSettled && event.phase == TickEvent.Phase.START) {
                client.checkLateInstall();
            }
        });
    }

    /**
     * Synchronized with the closing listeners and the keyMapping and clientSetup checks, so the
     * flags are read and set as one step. If a closing event still has not reached this instance
     * by the first tick with a valid loading state, that window is closed and marked late.
     */
    private synchronized void checkLateInstall() {
        // Nothing to judge while Forge's loading state is invalid.
        if (!ModLoader.isLoadingStateValid()) {
            return;
        }
        // Set before any throw, so a failing check does not repeat on every later tick.
        lateInstallSettled = true;
        // Example: an install after RegisterKeyMappingsEvent but before FMLClientSetupEvent gives
        // keysLate true and setupLate false, and only an earlier keyMapping call makes this throw.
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
        // Throw only when a call relied on an event that fired before install.
        if (keysLate && keyMappingsAsked) {
            throw new IllegalStateException("VClient.keyMapping was called, but Forge's RegisterKeyMappingsEvent never reached "
                    + modId + ": VForgeClient.install came after the event, so the keys were never registered; install it from the mod's constructor");
        }
        if (setupLate && clientSetupAsked) {
            throw new IllegalStateException("VClient.clientSetup was called, but Forge's FMLClientSetupEvent never reached "
                    + modId + ": VForgeClient.install came after the event, so the setup never ran; install it from the mod's constructor");
        }
    }

    @Override
    public void clientSetup(Runnable action) {
        synchronized (this) {
            // Tested before clientSetupClosed so a call after a late install gets the message that
            // points at install.
            if (clientSetupLate) {
                throw new IllegalStateException("VClient.clientSetup was called after Forge's FMLClientSetupEvent, which fired before VForgeClient.install: install it, and call clientSetup, from the mod's constructor");
            }
            if (clientSetupClosed) {
                throw new IllegalStateException("VClient.clientSetup was called after Forge's FMLClientSetupEvent: call it from the mod's constructor");
            }
            // Set under the lock before the listener is added, so a check that runs immediately
            // afterwards already sees the request.
            clientSetupAsked = true;
        }
        // enqueueWork defers the action to Forge's main-thread work queue rather than running it
        // inside the setup event.
        modBus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(action));
    }

    @Override
    public void clientTick(VClient.Phase phase, Runnable action) {
        // Any phase other than START, including null, maps to END.
        TickEvent.Phase wanted = phase == VClient.Phase.START ? TickEvent.Phase.START : TickEvent.Phase.END;
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> {
            // The listener sees both tick phases, so this comparison makes each action run once
            // per client tick.
            if (event.phase == wanted) action.run();
        });
    }

    @Override
    public void keyMapping(VClient.Key key) {
        synchronized (this) {
            if (installedLate) {
                throw new IllegalStateException("VClient.keyMapping was called after Forge's RegisterKeyMappingsEvent, which fired before VForgeClient.install: install it, and register key mappings, from the mod's constructor");
            }
            if (keyMappingsClosed) {
                throw new IllegalStateException("VClient.keyMapping was called after Forge's RegisterKeyMappingsEvent: register key mappings from the mod's constructor");
            }
            keyMappingsAsked = true;
        }
        // key.make() runs only when the event fires, so the KeyMapping is built at registration
        // time.
        modBus.addListener((RegisterKeyMappingsEvent event) -> event.register(key.make()));
    }

    @Override
    public InputConstants.Key boundKey(KeyMapping key) {
        return key.getKey();
    }

    @Override
    public boolean modifierActive(KeyMapping key) {
        // Asks the key's modifier whether it is held, judged in the key's own conflict context.
        return key.getKeyModifier().isActive(key.getKeyConflictContext());
    }

    @Override
    public void hud(VClient.HudLayer layer) {
        // The Post event fires after the GUI has rendered, so the layer draws on top of it each
        // frame.
        MinecraftForge.EVENT_BUS.addListener((RenderGuiEvent.Post event) ->
                layer.render(event.getGuiGraphics(), event.getPartialTick()));
    }

    @Override
    public void renderWorld(Consumer<WorldFrame> renderer) {
        MinecraftForge.EVENT_BUS.addListener((RenderLevelStageEvent event) -> {
            // This event fires once per render stage; only the after-particles stage reaches the
            // renderer, so it is called once per frame.
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
            renderer.accept(new WorldFrame(event.getPoseStack(), event.getCamera(), event.getPartialTick()));
        });
    }

    @Override
    public void clientCommands(ClientCommandTree tree) {
        MinecraftForge.EVENT_BUS.addListener((RegisterClientCommandsEvent event) ->
                event.getDispatcher().register(tree.build(Vec3Argument::m_120844_)));
    }

    @Override
    public void configScreen(Function<Screen, Screen> factory) {
        // The Minecraft instance Forge passes in is dropped; only the parent screen reaches
        // factory.
        container.registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class, () ->
                new ConfigScreenHandler.ConfigScreenFactory((minecraft, parent) -> factory.apply(parent)));
    }

    @Override
    public void disconnect(Runnable action) {
        MinecraftForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            // Logging-out events without a player are skipped, so the action runs only when a
            // local player was present.
            if (event.getPlayer() != null) action.run();
        });
    }
}
