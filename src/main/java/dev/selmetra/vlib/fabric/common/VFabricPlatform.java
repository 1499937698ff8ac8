/*
 * Serves VPlatform's queries from FabricLoader and turns each lifecycle, tick, level and player
 * hook into a listener on the matching Fabric event, so the action runs every time that event
 * fires. Player join and leave combine several events that share a set of connection handlers,
 * compared by identity. register writes into the game registry at once, and reloadListener
 * attaches the id Fabric requires. install hands a new instance to VPlatform.
 */
package dev.selmetra.vlib.fabric.common;

import dev.selmetra.vlib.common.RegistryRef;
import dev.selmetra.vlib.common.VPlatform;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1761;
import net.minecraft.class_1935;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_3302;
import net.minecraft.class_3695;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public final class VFabricPlatform implements VPlatform.Services {

    /**
     * The constructor is private, so install is the only way to create an instance.
     */
    private VFabricPlatform() {}

    public static void install() {
        VPlatform.install(new VFabricPlatform());
    }

    @Override
    public Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public Optional<String> modVersion(String id) {
        return FabricLoader.getInstance().getModContainer(id)
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString());
    }

    @Override
    public boolean isModLoaded(String id) {
        return FabricLoader.getInstance().isModLoaded(id);
    }

    @Override
    public boolean isClient() {
        return FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT;
    }

    @Override
    public boolean isDevelopment() {
        return FabricLoader.getInstance().isDevelopmentEnvironment();
    }

    @Override
    public void commonSetup(Runnable action) {
        // The action runs at once, on the calling thread, and is not deferred to a later event.
        action.run();
    }

    @Override
    public void serverStarting(Consumer<MinecraftServer> action) {
        // The method reference adapts the Consumer to the listener interface the event expects.
        ServerLifecycleEvents.SERVER_STARTING.register(action::accept);
    }

    @Override
    public void serverStarted(Consumer<MinecraftServer> action) {
        ServerLifecycleEvents.SERVER_STARTED.register(action::accept);
    }

    @Override
    public void serverStopping(Consumer<MinecraftServer> action) {
        ServerLifecycleEvents.SERVER_STOPPING.register(action::accept);
    }

    @Override
    public void serverStopped(Consumer<MinecraftServer> action) {
        ServerLifecycleEvents.SERVER_STOPPED.register(action::accept);
    }

    @Override
    public void serverTick(VPlatform.Phase phase, Consumer<MinecraftServer> action) {
        // Only START selects the start-of-tick event; any other phase registers at the end of the
        // tick.
        if (phase == VPlatform.Phase.START) {
            ServerTickEvents.START_SERVER_TICK.register(action::accept);
        } else {
            ServerTickEvents.END_SERVER_TICK.register(action::accept);
        }
    }

    @Override
    public void levelLoad(Consumer<class_3218> action) {
        // The server argument is dropped, and the action sees only the level.
        ServerWorldEvents.LOAD.register((server, level) -> action.accept(level));
    }

    @Override
    public void levelUnload(Consumer<class_3218> action) {
        ServerWorldEvents.UNLOAD.register((server, level) -> action.accept(level));
    }

    @Override
    public void playerJoin(Consumer<class_3222> action) {
        // Remember the handlers that started joining: the join is reported
        // once their player entity loads into a level.
        Set<class_3244> joining = Collections.newSetFromMap(new IdentityHashMap<>());
        // Each playerJoin call owns its own set, so several callers track joins independently.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> joining.add(handler));
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            // remove succeeds only while the handler is still in the set, so a player entity that
            // loads again later, such as in another level, is not reported twice.
            if (entity instanceof class_3222 player && joining.remove(player.field_13987)) {
                action.accept(player);
            }
        });
        // The set is emptied at every tick start, so a join is reported only if the player entity
        // loads before the next tick begins.
        ServerTickEvents.START_SERVER_TICK.register(server -> joining.clear());
        // Clearing at shutdown keeps handlers from one server run out of the next.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> joining.clear());
    }

    @Override
    public void playerLeave(Consumer<class_3222> action) {
        new Leaves(action).register();
    }

    private static final class_2960 AFTER_STOPPING =
            class_2960.method_60655("vigenere_lib", "after_stopping");

    /**
     * This flag is shared by every Leaves instance, guarded by the synchronized method below, so
     * the phase ordering is added once however many times playerLeave is called.
     */
    private static boolean stoppingPhaseOrdered;

    private static synchronized void orderStoppingPhase() {
        if (stoppingPhaseOrdered) {
            return;
        }
        stoppingPhaseOrdered = true;
        // Leaves synthesized at shutdown run after the default STOPPING phase.
        ServerLifecycleEvents.SERVER_STOPPING
                .addPhaseOrdering(Event.DEFAULT_PHASE, AFTER_STOPPING);
    }

    /**
     * Tracks the handlers that joined and reports each one's leave once: on
     * disconnect, at a tick start when the player list no longer holds the
     * handler's player, or at server shutdown.
     */
    private static final class Leaves {
        private final Consumer<class_3222> action;
        /**
         * Holds the handlers that joined and have not yet been reported as leaving; membership is
         * by reference.
         */
        private final Set<class_3244> online = Collections.newSetFromMap(new IdentityHashMap<>());

        Leaves(Consumer<class_3222> action) {
            this.action = action;
        }

        void register() {
            // The phase ordering must exist before a listener is registered under AFTER_STOPPING
            // below.
            orderStoppingPhase();
            ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> online.add(handler));
            ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
                if (server.method_18854()) {
                    left(handler);
                } else {
                    // Off the server thread: report the leave on it.
                    server.execute(() -> left(handler));
                }
            });
            ServerTickEvents.START_SERVER_TICK.register(server -> {
                if (online.isEmpty()) {
                    return;
                }
                // The loop iterates over a copy because left removes entries from online. For
                // example, with handlers A and B online, where the list maps B's UUID to a
                // different entity object, only B is reported and removed.
                for (class_3244 handler : new ArrayList<>(online)) {
                    // The comparison is by reference, so a new entity under the same UUID also
                    // counts as a leave for the old handler.
                    if (server.method_3760().method_14602(handler.field_14140.method_5667()) != handler.field_14140) {
                        left(handler);
                    }
                }
            });
            ServerLifecycleEvents.SERVER_STOPPING.register(AFTER_STOPPING, server -> {
                // At shutdown every handler still online is reported, again over a copy because
                // left removes entries from online.
                for (class_3244 handler : new ArrayList<>(online)) {
                    left(handler);
                }
            });
        }

        private void left(class_3244 handler) {
            // Removal comes before the report, so the first of disconnect, tick check or shutdown
            // reports the leave and any later path finds nothing to do.
            if (online.remove(handler)) {
                action.accept(handler.field_14140);
            }
        }
    }

    @Override
    public <T> RegistryRef<T> register(String call,
            class_5321<? extends class_2378<? super T>> registry, class_2960 id, Supplier<T> factory) {
        // The registry is looked up by its key's location in class_7923.field_41167; the raw cast
        // lets the result be used with any T.
        class_2378<? super T> target = (class_2378) class_7923.field_41167.method_10223(registry.method_29177());
        if (target == null) {
            throw new IllegalArgumentException(
                    "VPlatform." + call + "(" + id + "): Fabric has no registry " + registry.method_29177());
        }
        // A duplicate id is rejected before the factory runs, so the factory is never invoked for
        // it.
        if (target.method_10250(id)) {
            throw new IllegalStateException("VPlatform." + call + "(" + id + "): Fabric's "
                    + registry.method_29177() + " registry already holds " + id + ": register each id once");
        }
        T value;
        try {
            // factory.get() is called once, only after both checks pass; an IllegalStateException
            // from registration is rethrown with the id and the registry added.
            value = class_2378.method_10230(target, id, factory.get());
        } catch (IllegalStateException refused) {
            throw new IllegalStateException("VPlatform." + call + "(" + id
                    + ") was refused by Fabric's " + registry.method_29177() + " registry: " + refused.getMessage()
                    + ". If the registry is frozen, register from the mod's main entrypoint", refused);
        }
        // Registered at once: the reference only hands back the value.
        return new RegistryRef<>(id, () -> value);
    }

    @Override
    public void creativeTab(class_5321<class_1761> tab, Supplier<? extends class_1935> item) {
        // item.get() is evaluated each time the tab's entries event fires, not at registration.
        ItemGroupEvents.modifyEntriesEvent(tab)
                .register(entries -> entries.method_45421(item.get()));
    }

    @Override
    public void reloadListener(class_2960 id, class_3302 listener) {
        // A listener that already carries an id must be given that same id.
        IdentifiableResourceReloadListener identified;
        // A listener that is already identifiable is registered as it is; wrapping it would give
        // it a second id.
        if (listener instanceof IdentifiableResourceReloadListener own) {
            // Only a matching id is accepted. For example, passing x:a for a listener whose own id
            // is x:b throws.
            if (!id.equals(own.getFabricId())) {
                throw new IllegalArgumentException("VPlatform.reloadListener(" + id + "): the listener is "
                        + "already Fabric's IdentifiableResourceReloadListener with the id "
                        + own.getFabricId() + ": pass that id");
            }
            identified = own;
        } else {
            identified = new Identified(id, listener);
        }
        // Both paths end in the same registration, with the wrapper or the listener itself.
        ResourceManagerHelper.get(class_3264.field_14190).registerReloadListener(identified);
    }

    /** Delegates to a vanilla listener, adding only the id Fabric asks for. */
    private record Identified(class_2960 id, class_3302 listener) implements IdentifiableResourceReloadListener {

        @Override
        public class_2960 getFabricId() {
            // Fabric reads this id to tell listeners apart.
            return id;
        }

        public CompletableFuture<Void> method_25931(class_3302.class_4045 barrier, class_3300 manager,
                class_3695 preparations, class_3695 reload, Executor background, Executor game) {
            // All six arguments pass through unchanged, so the reload behaves as the wrapped
            // listener's own.
            return listener.method_25931(barrier, manager, preparations, reload, background, game);
        }

        public String method_22322() {
            // The name comes from the wrapped listener, not from the id.
            return listener.method_22322();
        }
    }
}
