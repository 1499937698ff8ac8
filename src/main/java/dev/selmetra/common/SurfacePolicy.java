/*
 * Holds an immutable, validated set of surface block ids with a soft-surface flag. fromSettings
 * builds it from a configured list and, when the list is too long, reports the problem and falls
 * back to the configured defaults.
 */
package dev.selmetra.common;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/** Snapshot of the surface settings. */
public record SurfacePolicy(boolean softSurfaceTag, Set<String> surfaces) {
    public static final int MAX_SURFACES = 1024;
    public static final int MAX_ID_LENGTH = 256;

    public SurfacePolicy {
        // Copying first means later changes to the caller's set don't reach the policy; Set.copyOf
        // also rejects null ids.
        surfaces = Set.copyOf(surfaces);
        if (surfaces.size() > MAX_SURFACES)
            throw new IllegalArgumentException("More than " + MAX_SURFACES + " surfaces: " + surfaces.size());
        for (String id : surfaces)
            if (!SelmetraSettings.blockId(id))
                throw new IllegalArgumentException("Invalid surface id: " + id);
    }

    @SuppressWarnings("unchecked")
    public static SurfacePolicy fromSettings(boolean soft, Collection<String> listed,
            Consumer<String> reject) {
        if (listed.size() <= MAX_SURFACES) return new SurfacePolicy(soft, Set.copyOf(listed));
        reject.accept("selmetra-server.toml lists " + listed.size() + " surfaces, more than "
            + MAX_SURFACES + ": using the default surfaces until the list is shortened");
        // The defaults pass through the same constructor checks.
        return new SurfacePolicy(soft, Set.copyOf((List<String>) SelmetraSettings.SERVER
            .get("surfaces").defaultValue()));
    }

    public boolean listed(String block) {
        return surfaces.contains(block);
    }
}
