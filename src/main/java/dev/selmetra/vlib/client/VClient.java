package dev.selmetra.vlib.client;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.class_304;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_437;

/**
 * Loader-neutral client APIs (rendering, HUD, key mappings), routed to the installed loader's
 * client services.
 */
public final class VClient {
    /**
     * Volatile, so the unsynchronized reads in services() see an install made on another thread.
     */
    private static volatile ClientServices services;
    private static volatile Function<class_437, class_437> configScreen;

    /** Where a client tick action lands: the start of the tick or its end. */
    public enum Phase { START, END }

    /**
     * A HUD render layer.
     */
    @FunctionalInterface
    public interface HudLayer {
        /** Draws this frame's layer into {@code graphics}. */
        void render(class_332 graphics, float partialTick);
    }

    /**
     * The loader-neutral client services a loader adapter implements.
     */
    public interface ClientServices {
        /** Runs the action once when the client is set up. */
        void clientSetup(Runnable action);

        /** Runs the action at the start or end of every client tick, whichever the phase names. */
        void clientTick(Phase phase, Runnable action);

        /** Registers the key; the adapter calls {@link Key#make} when the loader registers key
         * mappings. */
        void keyMapping(Key key);

        /** The key a mapping is bound to. */
        class_3675.class_306 boundKey(class_304 key);

        /** True when the mapping's modifier is held. */
        boolean modifierActive(class_304 key);

        /** Registers the HUD layer. */
        void hud(HudLayer layer);

        /** Registers a world render handler. */
        void renderWorld(Consumer<WorldFrame> renderer);

        /** Registers a client command tree. */
        void clientCommands(ClientCommandTree tree);

        /** Registers the mod's config screen factory, given the parent screen. */
        void configScreen(Function<class_437, class_437> factory);

        /** Passes the action to the loader's disconnect handling. */
        void disconnect(Runnable action);
    }

    private VClient() {}

    /** Installs the loader's client services: called once, from the mod's client entrypoint. */
    public static synchronized void install(ClientServices loader) {
        Objects.requireNonNull(loader, "loader");
        // A second install throws instead of swapping loaders; only reset clears it.
        if (services != null) {
            throw new IllegalStateException("VClient.install was called twice: install it once, from the mod's client entrypoint");
        }
        services = loader;
    }

    /** Runs an action once when the client is set up. */
    public static void clientSetup(Runnable action) {
        // The services check runs first, so a call before install reports the missing install even
        // when the action is also null.
        ClientServices loader = services("clientSetup");
        loader.clientSetup(Objects.requireNonNull(action, "action"));
    }

    /** Runs an action at the start or end of every client tick. */
    public static void clientTick(Phase phase, Runnable action) {
        ClientServices loader = services("clientTick");
        loader.clientTick(Objects.requireNonNull(phase, "phase"), Objects.requireNonNull(action, "action"));
    }

    /**
     * A key mapping declared up front and made when the loader registers key mappings.
     */
    public static final class Key {
        private final Supplier<class_304> factory;
        /**
         * Guarded by the synchronized get and make, not by volatile.
         */
        private class_304 made;

        private Key(Supplier<class_304> factory) {
            this.factory = factory;
        }

        /** This mapping; reading it before it is made throws. */
        public synchronized class_304 get() {
            if (made == null) {
                throw new IllegalStateException(
                        "This key mapping is made when the loader registers key mappings: read it after mod loading");
            }
            return made;
        }

        /** Makes this mapping once; later calls return the same one. */
        public synchronized class_304 make() {
            if (made == null) {
                // A null from the factory throws and leaves made unset, so a later make runs the
                // factory again.
                made = Objects.requireNonNull(factory.get(), "the key mapping factory returned null");
            }
            return made;
        }
    }

    /**
     * Declares a key mapping whose {@code factory} the loader runs when it registers key mappings;
     * {@link Key#get} reads it afterwards.
     */
    public static Key keyMapping(Supplier<class_304> factory) {
        ClientServices loader = services("keyMapping");
        Key key = new Key(Objects.requireNonNull(factory, "factory"));
        // The key goes to the loader before it is returned; get throws until the loader calls
        // make.
        loader.keyMapping(key);
        return key;
    }

    /** The key a mapping is bound to, as the loader reads it. */
    public static class_3675.class_306 boundKey(class_304 key) {
        ClientServices loader = services("boundKey");
        return loader.boundKey(Objects.requireNonNull(key, "key"));
    }

    /** True while this mapping's modifier is held. */
    public static boolean modifierActive(class_304 key) {
        ClientServices loader = services("modifierActive");
        return loader.modifierActive(Objects.requireNonNull(key, "key"));
    }

    /** Registers a HUD render layer. */
    public static void hud(HudLayer layer) {
        ClientServices loader = services("hud");
        loader.hud(Objects.requireNonNull(layer, "layer"));
    }

    /** Registers a world render handler, handed this frame's pose stack, camera and partial tick. */
    public static void renderWorld(Consumer<WorldFrame> renderer) {
        ClientServices loader = services("renderWorld");
        loader.renderWorld(Objects.requireNonNull(renderer, "renderer"));
    }

    /** Registers this mod's client commands. */
    public static void clientCommands(ClientCommandTree tree) {
        ClientServices loader = services("clientCommands");
        loader.clientCommands(Objects.requireNonNull(tree, "tree"));
    }

    /** Registers this mod's config screen factory with the loader; a mod has one, so a second
     * call throws. */
    public static synchronized void configScreen(Function<class_437, class_437> factory) {
        // Synchronized, so the duplicate check and the assignment cannot interleave with another
        // call or with reset.
        ClientServices loader = services("configScreen");
        Objects.requireNonNull(factory, "factory");
        if (configScreen != null) {
            throw new IllegalStateException("VClient.configScreen was called twice: a mod has one config screen");
        }
        // The loader is called before the field is set. If registration throws, the field stays
        // null and a retry is not refused as a second call.
        loader.configScreen(factory);
        configScreen = factory;
    }

    /** Passes the action to the loader's disconnect handling. */
    public static void disconnect(Runnable action) {
        ClientServices loader = services("disconnect");
        loader.disconnect(Objects.requireNonNull(action, "action"));
    }

    /** The factory registered through {@link #configScreen(Function)}. */
    public static Function<class_437, class_437> configScreen() {
        // Checked first, so a read before install names the missing install rather than the
        // missing factory.
        services("configScreen");
        // Read once, so the null check and the return see the same value even if reset runs
        // meanwhile.
        Function<class_437, class_437> factory = configScreen;
        if (factory == null) {
            throw new IllegalStateException(
                "VClient.configScreen() was read before VClient.configScreen(factory) set one");
        }
        return factory;
    }

    /** Drops the installed client services and the registered config screen factory. */
    public static synchronized void reset() {
        // Afterwards every call except install throws until install runs again.
        services = null;
        configScreen = null;
    }

    private static ClientServices services(String call) {
        // One volatile read, so the null check and the return use the same value even if reset
        // runs meanwhile.
        ClientServices installed = services;
        if (installed == null) {
            throw new IllegalStateException("VClient." + call + " was called before VClient.install: "
                    + "install the loader's client part from the mod's client entrypoint first");
        }
        return installed;
    }
}
