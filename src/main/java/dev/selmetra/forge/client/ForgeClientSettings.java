package dev.selmetra.forge.client;

import com.mojang.logging.LogUtils;

import dev.selmetra.common.ClientLook;
import dev.selmetra.common.GenerationCache;
import dev.selmetra.common.SelmetraSettings;
import dev.selmetra.common.settings.SaveResult;
import dev.selmetra.game.client.TrackRenderer;
import dev.selmetra.vlib.client.VClient;
import dev.selmetra.vlib.common.VPlatform;
import dev.selmetra.vlib.core.LiveSettings;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.GameShuttingDownEvent;

import org.slf4j.Logger;

/**
 * The live client configuration on Forge, backed by {@code selmetra-client.toml} and
 * polled for edits on disk.
 */
public final class ForgeClientSettings {
    /**
     * Holds only static state; nothing creates an instance.
     */
    private ForgeClientSettings() {}

    private static final Logger LOG = LogUtils.getLogger();

    private static final String FILE = "selmetra-client.toml";
    /**
     * The file is polled every 20th client tick, about once a second at 20 ticks per second.
     */
    private static final int POLL_TICKS = 20;
    private static final long SETTLE_MILLIS = 1000;
    /**
     * Stamp with one-second resolution, taken once when the file is opened.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private static final GenerationCache<ClientLook> LOOK =
            new GenerationCache<>(() -> SelmetraSettings.look(ForgeClientSettings::value));

    private static volatile LiveSettings live;
    /**
     * Only tick reads and writes this counter.
     */
    private static int ticks;

    /** Register the client setup, the client tick and the shutdown listener. */
    static void register() {
        VClient.clientSetup(ForgeClientSettings::open);
        VClient.clientTick(VClient.Phase.END, ForgeClientSettings::tick);
        MinecraftForge.EVENT_BUS.addListener((GameShuttingDownEvent event) -> stopping());
    }

    /** The parsed look, rebuilt when any value changes. */
    static ClientLook look() {
        return LOOK.get();
    }

    /** One value by key, or its default while the file is not open. */
    static Object value(String key) {
        LiveSettings current = live;
        return current != null ? current.get(key) : SelmetraSettings.defaultValue(SelmetraSettings.CLIENT, key);
    }

    private static void open() {
        Path file = VPlatform.configDir().resolve(FILE).toAbsolutePath().normalize();
        // The clock is built from nanoTime in milliseconds, so changes to the wall clock do not
        // disturb the settle time.
        LiveSettings opened = LiveSettings.open(
                SelmetraSettings.CLIENT, file, null, STAMP.format(LocalDateTime.now()),
                () -> System.nanoTime() / 1_000_000L, SETTLE_MILLIS);

        if (opened.problem() != null) LOG.warn("{}: {}", FILE, opened.problem());
        LOG.info("Loaded {} ({})", file, opened.startOutcome());
        // Published after logging. changed() then drops a look that may have been built from
        // defaults before the file was open.
        live = opened;
        changed();
    }

    private static void tick() {
        LiveSettings current = live;
        // The counter only advances once the file is open, so polling starts 20 ticks after open.
        if (current == null || ++ticks % POLL_TICKS != 0) return;

        switch (current.poll()) {
            case APPLIED -> {
                LOG.info("Reloaded {} after an edit", current.file());
                changed();
            }
            case REJECTED -> LOG.warn("{}", current.problem());
            // Other poll outcomes need no action.
            default -> {}
        }
    }

    /** Merge edits into the file. */
    static SaveResult save(Map<String, Object> changes) {
        LiveSettings current = live;
        if (current == null) return SaveResult.failed("the client settings file is not open");

        LiveSettings.WriteResult result = current.write(changes);
        if (!result.written()) {
            LOG.warn("{}", result.reason());
            return SaveResult.failed(result.reason());
        }
        // An empty change set keeps the cached look and the renderer caches.
        if (!changes.isEmpty()) changed();
        return SaveResult.SAVED;
    }

    /** Runs on shutdown before the settings file is closed. */
    private static volatile Runnable beforeStopping = () -> {};

    /** Set the action to run on shutdown before the settings file is closed. */
    static void beforeStopping(Runnable action) {
        beforeStopping = action;
    }

    /** Run the before-stopping action, then close the settings file. */
    private static void stopping() {
        // The file is closed even if the action throws.
        try {
            beforeStopping.run();
        } finally {
            close();
        }
    }

    private static void close() {
        LiveSettings current = live;
        // Cleared first, so value() falls back to defaults and tick stops polling.
        live = null;
        if (current != null) current.close();
    }

    /** Drop the cached look and the renderer's caches. */
    private static void changed() {
        LOOK.invalidate();
        TrackRenderer.invalidate();
    }
}
