/*
 * Resolves foot profiles for entity type IDs from the bundled profile definitions. When a type has
 * no definition, a shared generic profile is chosen by kind: ANIMAL gets the quadruped paw profile
 * and every other kind gets the biped boot profile.
 */
package dev.selmetra.common;

import java.util.Set;

/** Foot profiles for entity types, falling back to generic animal and biped profiles. */
public final class ShapeRules {
    private static final FootProfile GENERIC_ANIMAL = FootProfile.quad(Track.Shape.PAW, 3, 3, 3, 4, 4);
    private static final FootProfile GENERIC_BIPED = FootProfile.biped(Track.Shape.BOOT, 4, 4, 2);

    private ShapeRules() {
    }

    public static boolean hasProfile(String type) {
        return BundledProfiles.definition(type) != null;
    }

    /**
     * Adds one hard-coded type ID to the bundled exclusions.
     */
    public static boolean excludes(String type) {
        return BundledProfiles.excludedTypes().contains(type)
            || type.equals("naturalist:lizard_tail");
    }

    public static Set<String> profiledTypes() {
        return BundledProfiles.types();
    }

    public static Set<String> excludedTypes() {
        return BundledProfiles.excludedTypes();
    }

    public static FootProfile profile(String type, Track.Kind kind) {
        ProfileDefinition definition = BundledProfiles.definition(type);
        if (definition == null) {
            return kind == Track.Kind.ANIMAL ? GENERIC_ANIMAL : GENERIC_BIPED;
        }
        return definition.select(false).profile();
    }

    public static Track.Shape vanilla(String type, Track.Kind kind) {
        // Gives the shape of the first foot of whichever profile the type resolves to, including
        // the generic fallbacks.
        return Lists.first(profile(type, kind).feet()).shape();
    }
}
