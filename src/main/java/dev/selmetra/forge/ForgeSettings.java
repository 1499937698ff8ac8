/*
 * Keeps the Forge server configuration and a cached, parsed view of it. register creates the
 * VServerSettings for the server schema and hands it COMPUTED::invalidate as the change hook, so
 * the next read of rules, surfacePolicy or serverSettings rebuilds all three from current values.
 * Every read goes through value, which returns schema defaults while server is still null, so the
 * getters answer before register too; writeServer needs register first.
 */
package dev.selmetra.forge;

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
 * The live server configuration on Forge, backed by {@code selmetra-server.toml} through
 * {@link VServerSettings}. The computed view rebuilds when any value changes.
 */
public final class ForgeSettings {
    private ForgeSettings() {}

    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Bundles the three derived objects so one cache entry serves all three getters, with the
     * rules and policy taken from the same settings instance.
     */
    private record Computed(ServerSettings settings, TrackRules rules, SurfacePolicy policy) {}

    private static final GenerationCache<Computed> COMPUTED =
            new GenerationCache<>(ForgeSettings::compute);

    /**
     * Volatile so other threads see the registered instance; each method reads it once into a
     * local so the null check and the call use the same reference.
     */
    private static volatile VServerSettings server;

    static void register() {
        server = VServerSettings.register(SelmetraSettings.SERVER, "selmetra-server.toml",
                COMPUTED::invalidate);
    }

    public static TrackRules rules() {
        return COMPUTED.get().rules();
    }

    public static SurfacePolicy surfacePolicy() {
        return COMPUTED.get().policy();
    }

    public static ServerSettings serverSettings() {
        return COMPUTED.get().settings();
    }

    /** Merge edits into the file. */
    public static SaveResult writeServer(Map<String, Object> changes) {
        VServerSettings settings = server;
        if (settings == null) return SaveResult.failed("the server settings are not registered");
        LiveSettings.WriteResult result = settings.write(changes);
        return result.written() ? SaveResult.SAVED : SaveResult.failed(result.reason());
    }

    /** One value by key, or its default before the settings are registered. */
    public static Object value(String key) {
        VServerSettings settings = server;
        return settings != null ? settings.get(key)
                : SelmetraSettings.defaultValue(SelmetraSettings.SERVER, key);
    }

    private static Computed compute() {
        ServerSettings settings = ServerSettings.from(ForgeSettings::value, LOG::warn);
        return new Computed(settings, settings.rules(), settings.policy());
    }
}
