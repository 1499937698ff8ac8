package dev.selmetra.vlib.common;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1935;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3302;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Loader-neutral common APIs (lifecycle, registration, mod queries), routed to the installed
 * loader's services.
 */
public final class VPlatform {
    /**
     * Volatile, so the unsynchronized reads in services() see an install made on another thread.
     */
    private static volatile Services services;

    /** Where a server tick action lands: the start of the tick or its end. */
    public enum Phase { START, END }

    /**
     * The loader-neutral common services a loader adapter implements.
     */
    public interface Services {
        /** The loader's config directory. */
        Path configDir();

        /** The version of a loaded mod, empty when it is not loaded. */
        Optional<String> modVersion(String id);

        boolean isModLoaded(String id);

        /** True in a client environment, whose integrated server counts as well. */
        boolean isClient();

        boolean isDevelopment();

        /** Runs the action once the loader's common setup is reached. */
        void commonSetup(Runnable action);

        void serverStarting(Consumer<MinecraftServer> action);

        void serverStarted(Consumer<MinecraftServer> action);

        void serverStopping(Consumer<MinecraftServer> action);

        void serverStopped(Consumer<MinecraftServer> action);

        /** Runs the action at the start or end of every server tick, whichever the phase names. */
        void serverTick(Phase phase, Consumer<MinecraftServer> action);

        void levelLoad(Consumer<class_3218> action);

        void levelUnload(Consumer<class_3218> action);

        /** Runs the action once per joined player, after its entity is in a level. */
        void playerJoin(Consumer<class_3222> action);

        /** Runs the action once per player that left, shutdown included. */
        void playerLeave(Consumer<class_3222> action);

        /**
         * Registers the factory's value under {@code id}. {@code call} names the public method
         * that asked, for the messages of a refusal.
         */
        <T> RegistryRef<T> register(String call, class_5321<? extends class_2378<? super T>> registry,
                class_2960 id, Supplier<T> factory);

        /** Adds the supplied item to a creative tab whenever the tab is filled. */
        void creativeTab(class_5321<class_1761> tab, Supplier<? extends class_1935> item);

        /** Registers a server data reload listener under {@code id}. */
        void reloadListener(class_2960 id, class_3302 listener);
    }

    private VPlatform() {}

    /** Installs the loader's services: called once, from the mod's main entrypoint. */
    public static synchronized void install(Services loader) {
        Objects.requireNonNull(loader, "loader");
        // A second install throws instead of swapping loaders.
        if (services != null) {
            throw new IllegalStateException("VPlatform.install was called twice: install it once, from the mod's main entrypoint");
        }
        services = loader;
    }

    /** The loader's config directory. */
    public static Path configDir() {
        return services("configDir").configDir();
    }

    public static boolean isModLoaded(String id) {
        Services loader = services("isModLoaded");
        return loader.isModLoaded(Objects.requireNonNull(id, "id"));
    }

    public static void serverStarting(Consumer<MinecraftServer> action) {
        Services loader = services("serverStarting");
        loader.serverStarting(Objects.requireNonNull(action, "action"));
    }

    public static void serverStopped(Consumer<MinecraftServer> action) {
        Services loader = services("serverStopped");
        loader.serverStopped(Objects.requireNonNull(action, "action"));
    }

    /** Runs an action at the start or end of every server tick. */
    public static void serverTick(Phase phase, Consumer<MinecraftServer> action) {
        Services loader = services("serverTick");
        loader.serverTick(Objects.requireNonNull(phase, "phase"), Objects.requireNonNull(action, "action"));
    }

    public static void levelUnload(Consumer<class_3218> action) {
        Services loader = services("levelUnload");
        loader.levelUnload(Objects.requireNonNull(action, "action"));
    }

    /** Runs an action once per joined player, after its entity is in a level. */
    public static void playerJoin(Consumer<class_3222> action) {
        Services loader = services("playerJoin");
        loader.playerJoin(Objects.requireNonNull(action, "action"));
    }

    /** Registers an item; the factory runs when the loader registers it. */
    public static <T extends class_1792> RegistryRef<T> item(class_2960 id, Supplier<T> factory) {
        return register("item", class_7924.field_41197, id, factory);
    }

    /** Adds the supplied item to a creative tab whenever the tab is filled. */
    public static void creativeTab(class_5321<class_1761> tab, Supplier<? extends class_1935> item) {
        Services loader = services("creativeTab");
        loader.creativeTab(Objects.requireNonNull(tab, "tab"), Objects.requireNonNull(item, "item"));
    }

    /** Registers a server data reload listener under {@code id}. */
    public static void reloadListener(class_2960 id, class_3302 listener) {
        Services loader = services("reloadListener");
        loader.reloadListener(Objects.requireNonNull(id, "id"), Objects.requireNonNull(listener, "listener"));
    }

    private static <T> RegistryRef<T> register(String call, class_5321<? extends class_2378<? super T>> registry,
            class_2960 id, Supplier<T> factory) {
        Services loader = services(call);
        return loader.register(call, Objects.requireNonNull(registry, "registry"),
                Objects.requireNonNull(id, "id"), Objects.requireNonNull(factory, "factory"));
    }

    private static Services services(String call) {
        // One volatile read, so the null check and the return use the same value.
        Services installed = services;
        if (installed == null) {
            throw new IllegalStateException("VPlatform." + call + " was called before VPlatform.install: "
                    + "install the loader's part from the mod's main entrypoint first");
        }
        return installed;
    }
}
