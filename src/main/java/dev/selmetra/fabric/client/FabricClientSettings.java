package dev.selmetra.fabric.client;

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

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;

import org.slf4j.Logger;

/**
 * Fabric's client-side binding of the live-reloading client file to {@link ClientLook}: open it, poll it for
 * edits, and feed the shared {@code dev.selmetra.common.settings} model its current values.
 *
 * <p>The look rebuilds only when a value changes (a {@link GenerationCache}) and the track renderer is
 * invalidated then, so an edited value lands while it is in view.
 */
public final class FabricClientSettings {

    private FabricClientSettings() {}

    private static final Logger LOG = LogUtils.getLogger();

    private static final String FILE = "selmetra-client.toml";
    /** Ticks between polls of the file for edits. */
    private static final int POLL_TICKS = 20;
    /** Settle time in milliseconds handed to {@link LiveSettings#open}. */
    private static final long SETTLE_MILLIS = 1000L;

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /**
     * Rebuilt lazily from value(); changed() invalidates it, so a look built from defaults before
     * open is replaced once the file is read.
     */
    private static final GenerationCache<ClientLook> LOOK = new GenerationCache<>(
            () -> SelmetraSettings.look(FabricClientSettings::value));

    /**
     * Set at client setup and cleared on stop; volatile so reads from any thread see the current
     * file or null.
     */
    private static volatile LiveSettings live;
    /**
     * Touched only by tick(), and only advanced while the file is open, because the null check
     * short-circuits before the increment.
     */
    private static int ticks;

    /**
     * Opens the client file when the client sets up and polls it for edits each tick. Called from {@link
     * SelmetraFabricClient}.
     */
    static void register() {
        VClient.clientSetup(FabricClientSettings::open);
        VClient.clientTick(VClient.Phase.END, FabricClientSettings::tick);
        // Runs the stopping action, then stops watching the file.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> stopping());
    }

    /** The tracker-item look, rebuilt only when a client value changes. */
    static ClientLook look() {
        return LOOK.get();
    }

    /**
     * One client key's current value, or its default before the file has opened.
     */
    static Object value(String key) {
        LiveSettings current = live;
        return current != null ? current.get(key) : SelmetraSettings.defaultValue(SelmetraSettings.CLIENT, key);
    }

    /** Opens the client file and applies its values. */
    private static void open() {
        Path file = VPlatform.configDir().resolve(FILE).toAbsolutePath().normalize();
        // The clock is milliseconds from nanoTime, so wall-clock changes don't skew the settle
        // time; 2_500_000_000 ns reads as 2500 ms.
        LiveSettings opened = LiveSettings.open(SelmetraSettings.CLIENT, file, null,
                STAMP.format(LocalDateTime.now()), () -> System.nanoTime() / 1_000_000L, SETTLE_MILLIS);
        // A reported problem does not stop the open; the file is still used and the problem is
        // only logged.
        if (opened.problem() != null) {
            LOG.warn("{}: {}", FILE, opened.problem());
        }
        LOG.info("Loaded {} ({})", file, opened.startOutcome());
        // Published only after the open completes, so value() returns defaults until this point.
        live = opened;
        changed();
    }

    private static void tick() {
        LiveSettings current = live;
        // With POLL_TICKS at 20 the file is checked once every 20 client ticks, about once a
        // second at the normal tick rate.
        if (current == null || ++ticks % POLL_TICKS != 0) {
            return;
        }
        switch (current.poll()) {
            case APPLIED -> {
                LOG.info("Reloaded {} after an edit", current.file());
                changed();
            }
            // A rejected edit is only logged; the look is not rebuilt.
            case REJECTED -> LOG.warn("{}", current.problem());
            default -> {
            }
        }
    }

    /**
     * Persists {@code changes} to the client file.
     */
    static SaveResult save(Map<String, Object> changes) {
        LiveSettings current = live;
        if (current == null) {
            return SaveResult.failed("the client settings file is not open");
        }
        LiveSettings.WriteResult result = current.write(changes);
        if (!result.written()) {
            LOG.warn("{}", result.reason());
            return SaveResult.failed(result.reason());
        }
        // An empty change set alters no value, so nothing needs repainting.
        if (!changes.isEmpty()) {
            changed(); // Repaint at once rather than on the next poll.
        }
        return SaveResult.SAVED;
    }

    /**
     * Runs when the client stops, before the file is closed; does nothing by default.
     */
    private static volatile Runnable beforeStopping = () -> {};

    static void beforeStopping(Runnable action) {
        beforeStopping = action;
    }

    private static void stopping() {
        // The finally closes the file even if the stopping action throws.
        try {
            beforeStopping.run();
        } finally {
            close();
        }
    }

    /**
     * live is cleared before closing, so value() falls back to defaults and tick() stops polling
     * rather than using a closed file.
     */
    private static void close() {
        LiveSettings current = live;
        live = null;
        if (current != null) {
            current.close();
        }
    }

    private static void changed() {
        LOOK.invalidate();
        TrackRenderer.invalidate(); // The print meshes rebuild with the changed values on the next frame.
    }
}
