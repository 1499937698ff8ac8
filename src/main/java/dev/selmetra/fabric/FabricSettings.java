package dev.selmetra.fabric;

import com.mojang.logging.LogUtils;

import dev.selmetra.common.GenerationCache;
import dev.selmetra.common.SelmetraSettings;
import dev.selmetra.common.SurfacePolicy;
import dev.selmetra.common.TrackRules;
import dev.selmetra.common.settings.SaveResult;
import dev.selmetra.common.settings.ServerSettings;
import dev.selmetra.vlib.core.LiveSettings;
import dev.selmetra.vlib.server.VServerSettings;

import java.util.Map;

import org.slf4j.Logger;

/**
 * Fabric's binding of the live server settings file to the shared {@code dev.selmetra.common.settings} model.
 *
 * <p>The file handling is vlib's ({@code VServerSettings}); this class only names the file and feeds the shared
 * model the current values.
 *
 * <p>{@link #register()} runs from {@link SelmetraFabric#onInitialize()}.
 */
public final class FabricSettings {

    private FabricSettings() {}

    private static final Logger LOG = LogUtils.getLogger();

    /** The tracking decisions drawn from the current values, built once per generation. */
    private record Computed(ServerSettings settings, TrackRules rules, SurfacePolicy policy) {}

    /**
     * Built lazily from serverValue and dropped whenever a reload calls invalidate, so settings,
     * rules and policy always come from the same generation of values.
     */
    private static final GenerationCache<Computed> COMPUTED = new GenerationCache<>(FabricSettings::computeServer);
    /**
     * Null until register runs; volatile so other threads see it once set. Readers copy it to a
     * local so the null check and the use see the same instance.
     */
    private static volatile VServerSettings server;

    static void register() {
        // Hands vlib the cache's invalidate, so each reload drops the cached Computed and the next
        // rules(), surfacePolicy() or serverSettings() call rebuilds it.
        server = VServerSettings.register(SelmetraSettings.SERVER, "selmetra-server.toml", COMPUTED::invalidate);
    }

    /** The tracking rules from the current values, recomputed when a reload replaces them. */
    public static TrackRules rules() {
        return COMPUTED.get().rules();
    }

    /** The footprint surface gates from the current values, recomputed when a reload replaces them. */
    public static SurfacePolicy surfacePolicy() {
        return COMPUTED.get().policy();
    }

    /** The current values' fully-parsed form, for callers that want it rather than one key at a time. */
    public static ServerSettings serverSettings() {
        return COMPUTED.get().settings();
    }

    /** Persists {@code changes} to the server settings file. */
    public static SaveResult writeServer(Map<String, Object> changes) {
        VServerSettings settings = server;
        // Writes made before register report a failure rather than throwing.
        if (settings == null) {
            return SaveResult.failed("the server settings are not registered");
        }
        LiveSettings.WriteResult result = settings.write(changes);
        return result.written() ? SaveResult.SAVED : SaveResult.failed(result.reason());
    }

    /** One key's current live value, or its default before the settings are registered. */
    public static Object serverValue(String key) {
        VServerSettings settings = server;
        if (settings != null) {
            return settings.get(key);
        }
        return SelmetraSettings.defaultValue(SelmetraSettings.SERVER, key);
    }

    /**
     * Reads through serverValue, so a build before registration uses defaults; parse warnings go
     * to the log.
     */
    private static Computed computeServer() {
        ServerSettings settings = ServerSettings.from(FabricSettings::serverValue, LOG::warn);
        return new Computed(settings, settings.rules(), settings.policy());
    }
}
