/*
 * Loads per-server entity footprint profiles from JSON resources under selmetra_profiles and keeps
 * each accepted catalog in a map keyed by that server's resource manager. method_18789 reads and
 * parses every profile file, skipping any file that is too large or fails to parse, and
 * method_18788 stores a copy of the map it receives under the manager. select looks up that stored
 * catalog first and falls back to BundledProfiles. forget drops the entry when a server stops.
 */
package dev.selmetra.game;

import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import dev.selmetra.common.BundledProfiles;
import dev.selmetra.common.ProfileDefinition;
import dev.selmetra.common.ProfileJson;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_2960;
import net.minecraft.class_3300;
import net.minecraft.class_3695;
import net.minecraft.class_4080;
import net.minecraft.class_7654;
import net.minecraft.server.MinecraftServer;

/// Validated Selmetra profiles. A bad file affects only itself.
public final class ServerProfiles extends class_4080<Map<class_2960, ProfileDefinition>> {
    static final int MAX_PROFILES = 1024;
    static final int MAX_BYTES = 64 * 1024;

    /**
     * Weak keys let a catalog go away once its resource manager is no longer referenced elsewhere;
     * the synchronized wrapper makes each single map call atomic.
     */
    private static final Map<class_3300, Map<class_2960, ProfileDefinition>> CATALOGS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /// Removes the catalog of a stopped server.
    public static void forget(MinecraftServer server) {
        CATALOGS.remove(server.method_34864());
    }

    public static ProfileDefinition.Selection select(MinecraftServer server, class_2960 type, boolean baby) {
        return select(server.method_34864(), type, baby);
    }

    static ProfileDefinition.Selection select(class_3300 manager, class_2960 type, boolean baby) {
        var definition = CATALOGS.getOrDefault(manager, Map.of()).get(type);
        var selected = definition == null ? null : definition.select(baby);
        // A null selection, from a missing override or one with nothing for this baby flag, falls
        // through to the bundled profile. So an override that defines only adults still gets
        // bundled baby data.
        if (selected != null) return selected;
        definition = BundledProfiles.definition(type.toString());
        return definition == null ? null : definition.select(baby);
    }

    static boolean hasOverride(MinecraftServer server, class_2960 type) {
        return CATALOGS.getOrDefault(server.method_34864(), Map.of()).containsKey(type);
    }

    @Override
    protected Map<class_2960, ProfileDefinition> method_18789(class_3300 manager, class_3695 profiler) {
        var converter = class_7654.method_45114("selmetra_profiles");
        var resources = converter.method_45113(manager);
        // More than 1024 files rejects the whole catalog, so every type falls back to the bundled
        // profiles.
        if (resources.size() > MAX_PROFILES) {
            LogUtils.getLogger().error("Selmetra rejected profile catalog: more than {} profiles; using fallbacks", MAX_PROFILES);
            return Map.of();
        }

        var profiles = new HashMap<class_2960, ProfileDefinition>();
        for (var entry : resources.entrySet()) {
            var id = converter.method_45115(entry.getKey());
            try (var stream = entry.getValue().method_14482()) {
                // Reading at most MAX_BYTES + 1 bytes is enough to detect an oversized file: a
                // 70000-byte file yields 65537 bytes and is rejected without reading the rest.
                var bytes = stream.readNBytes(MAX_BYTES + 1);
                if (bytes.length > MAX_BYTES) throw new IllegalArgumentException("Profile exceeds 64 KiB");
                profiles.put(id, ProfileJson.parse(JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8))));
            } catch (Exception e) {
                LogUtils.getLogger().warn("Selmetra ignored invalid profile {}: {}; using fallback", id, e.getMessage());
            }
        }
        return Map.copyOf(profiles);
    }

    @Override
    protected void method_18788(Map<class_2960, ProfileDefinition> profiles, class_3300 manager, class_3695 profiler) {
        CATALOGS.put(manager, Map.copyOf(profiles));
        LogUtils.getLogger().info("Selmetra loaded {} server footprint overrides and {} bundled vanilla profiles",
                profiles.size(), BundledProfiles.types().size());
    }
}
