package dev.selmetra.vlib.server;

import dev.selmetra.vlib.common.VPlatform;
import dev.selmetra.vlib.core.LiveSettings;
import dev.selmetra.vlib.core.SettingsSchema;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Objects;

import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A server-side file of key/value settings, one file at
 * {@code serverconfig/<fileName>} inside the running world's directory.
 * Defaults for the file are looked up in {@code defaultconfigs/<fileName>}
 * beside the config directory.
 */
public final class VServerSettings {

    private static final Logger LOG = LoggerFactory.getLogger(VServerSettings.class);

    /** Settle time handed to {@link LiveSettings}, in milliseconds. */
    static final long SETTLE_MILLIS = 1000L;

    /** Twenty ticks - how often the file is polled. */
    static final int POLL_TICKS = 20;

    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final SettingsSchema schema;
    private final String fileName;
    private final Runnable onChange;

    /** The open settings while a server runs, {@code null} otherwise. */
    private volatile LiveSettings live;

    private MinecraftServer server;
    private int ticks;

    private VServerSettings(SettingsSchema schema, String fileName, Runnable onChange) {
        this.schema = schema;
        this.fileName = fileName;
        this.onChange = onChange;
    }

    /**
     * Register a file. {@code fileName} must be a plain file name without
     * path separators.
     *
     * <p>This reads no file yet - the file is opened when a server starts.
     */
    public static VServerSettings register(SettingsSchema schema, String fileName, Runnable onChange) {
        Objects.requireNonNull(schema, "schema");
        Objects.requireNonNull(fileName, "fileName");
        Objects.requireNonNull(onChange, "onChange");
        // Separators are refused so the file stays directly inside serverconfig.
        if (fileName.isEmpty() || fileName.contains("/") || fileName.contains("\\")) {
            throw new IllegalArgumentException("fileName " + fileName + " must be a plain file name");
        }

        VServerSettings settings = new VServerSettings(schema, fileName, onChange);
        VPlatform.serverStarting(settings::start);
        VPlatform.serverTick(VPlatform.Phase.END, settings::tick);
        VPlatform.serverStopped(settings::stop);
        return settings;
    }

    /**
     * The value for {@code key}. While no server runs it is the key's
     * default.
     */
    public Object get(String key) {
        // Read the volatile field once so a stop between the null check and the use can't null it.
        LiveSettings current = live;
        return current != null ? current.get(key) : schema.get(key).read(schema.get(key).defaultValue());
    }

    /**
     * This file, or {@code null} while no server runs.
     */
    public Path file() {
        LiveSettings current = live;
        return current == null ? null : current.file();
    }

    /**
     * Write a set of values back to this file now. This only writes while a
     * server runs and only from the server thread; otherwise an unwritten
     * result is returned.
     */
    public LiveSettings.WriteResult write(Map<String, ?> changes) {
        Objects.requireNonNull(changes, "changes");
        LiveSettings current = live;
        MinecraftServer running = server;
        if (current == null || running == null) {
            return new LiveSettings.WriteResult(false, fileName + ": no server is running; not writing");
        }
        if (!running.method_18854()) {
            return new LiveSettings.WriteResult(false, fileName + ": written from off the server thread; not writing");
        }

        LiveSettings.WriteResult result = current.write(changes);
        if (!result.written()) {
            LOG.warn("{}", result.reason());
        } else if (!changes.isEmpty()) {
            LOG.info("Wrote {} from the settings screen", current.file());
            onChange.run();
        }
        return result;
    }

    private void start(MinecraftServer started) {
        // A second start without a stop closes the earlier file first.
        if (live != null) {
            live.close();
        }
        Path file = started.method_27050(class_5218.field_24188)
                .resolve("serverconfig").resolve(fileName).normalize();

        // The defaults don't live in the world: they sit in defaultconfigs
        // beside the config dir.
        Path defaults = VPlatform.configDir().toAbsolutePath().getParent()
                .resolve("defaultconfigs").resolve(fileName);

        // The clock uses nanoTime, which only moves forward, so a wall-clock change can't shorten
        // or stretch the settle time.
        LiveSettings opened = LiveSettings.open(schema, file, defaults,
                STAMP.format(LocalDateTime.now()), () -> System.nanoTime() / 1_000_000L, SETTLE_MILLIS);
        if (opened.problem() != null) {
            LOG.warn("{}: {}", fileName, opened.problem());
        }
        LOG.info("Loaded {} ({})", file, opened.startOutcome());

        server = started;
        ticks = 0;
        // Set live last: it is volatile and written after server, so a thread that reads a
        // non-null live also sees the matching server.
        live = opened;
        // Notify only after live is set, so listeners read the new values.
        onChange.run();
    }

    private void tick(MinecraftServer ticking) {
        LiveSettings current = live;
        // Only ticks of the started server count, and ticks only advances while a file is open, so
        // the file is polled on ticks 20, 40, 60 and so on after each start.
        if (ticking != server || current == null || ++ticks % POLL_TICKS != 0) {
            return;
        }

        switch (current.poll()) {
            case APPLIED -> {
                LOG.info("Reloaded {} after an edit", current.file());
                onChange.run();
            }
            case REJECTED -> LOG.warn("{}", current.problem());
            default -> { }
        }
    }

    private void stop(MinecraftServer stopped) {
        // A stop from any other server leaves the open file alone.
        if (stopped != server) {
            return;
        }
        LiveSettings current = live;
        // Clear live before closing so get() and write() fall back to defaults instead of reaching
        // a closed file.
        live = null;
        server = null;
        if (current != null) {
            current.close();
        }
        onChange.run();
    }
}
