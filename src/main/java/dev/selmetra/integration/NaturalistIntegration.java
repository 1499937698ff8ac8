/*
 * Maps a mob's registry id to the footprint data used for its tracks, for Naturalist's mobs. The
 * namespace is cut off and only the path is looked up, in two tables keyed by that path: one of
 * plain track shapes and one of measured foot profiles. A measured profile always wins over the
 * shape table, both for the shape and for the profile itself. Any path found in neither table
 * yields the caller's fallback.
 */
package dev.selmetra.integration;

import dev.selmetra.common.FootProfile;
import dev.selmetra.common.Track;

import java.util.Map;

/**
 * Foot tracks for Naturalist's mobs, looked up by the path of their registry id.
 */
public final class NaturalistIntegration {
    /**
     * Holds only static lookups, so it is never instantiated.
     */
    private NaturalistIntegration() {}

    /** Track shape per Naturalist mob, by registry path. */
    private static final Map<String, Track.Shape> SHAPES = Map.ofEntries(
            Map.entry("bear", Track.Shape.PAW),
            Map.entry("boar", Track.Shape.HOOF),
            Map.entry("deer", Track.Shape.HOOF),
            Map.entry("rhino", Track.Shape.HOOF),
            Map.entry("giraffe", Track.Shape.HOOF),
            Map.entry("zebra", Track.Shape.HOOF),
            Map.entry("elephant", Track.Shape.PAW),
            Map.entry("lion", Track.Shape.PAW),
            Map.entry("hippo", Track.Shape.WEBBED),
            Map.entry("lizard", Track.Shape.WEBBED),
            Map.entry("caterpillar", Track.Shape.SLITHER),
            Map.entry("alligator", Track.Shape.WEBBED),
            Map.entry("tortoise", Track.Shape.WEBBED),
            Map.entry("duck", Track.Shape.WEBBED),
            Map.entry("catfish", Track.Shape.SLITHER),
            Map.entry("bass", Track.Shape.SLITHER),
            Map.entry("snake", Track.Shape.SLITHER),
            Map.entry("coral_snake", Track.Shape.SLITHER),
            Map.entry("rattlesnake", Track.Shape.SLITHER),
            Map.entry("snail", Track.Shape.SLITHER),
            Map.entry("bluejay", Track.Shape.BIRD),
            Map.entry("canary", Track.Shape.BIRD),
            Map.entry("cardinal", Track.Shape.BIRD),
            Map.entry("robin", Track.Shape.BIRD),
            Map.entry("finch", Track.Shape.BIRD),
            Map.entry("sparrow", Track.Shape.BIRD),
            Map.entry("vulture", Track.Shape.BIRD),
            Map.entry("butterfly", Track.Shape.INSECT),
            Map.entry("firefly", Track.Shape.INSECT),
            Map.entry("dragonfly", Track.Shape.INSECT)
    );

    /** The shape of the mob's first foot if it has a profile, else its listed shape, else {@code fallback}. */
    public static Track.Shape shape(String registryId, Track.Shape fallback) {
        // Everything after the first colon is the path; with no colon, indexOf gives -1, so the
        // whole id is used, e.g. "bear" stays "bear".
        FootProfile found = PROFILES.get(registryId.substring(registryId.indexOf(':') + 1));
        // The profile's first foot takes priority, so "naturalist:bear" gives BEAR_PAW, not the
        // PAW listed in SHAPES. "naturalist:catfish" has no profile and gives SLITHER; an unlisted
        // path gives fallback.
        return found == null
                ? SHAPES.getOrDefault(registryId.substring(registryId.indexOf(':') + 1), fallback)
                : found.feet().getFirst().shape();
    }

    /** Foot profiles of the mobs with measured sizes, by registry path. */
    private static final Map<String, FootProfile> PROFILES = Map.ofEntries(
            Map.entry("bear", FootProfile.quad(Track.Shape.BEAR_PAW, 5, 6, 4, 9, 7)),
            Map.entry("boar", FootProfile.quad(Track.Shape.HOOF, 4, 4, 3, 5, 7)),
            Map.entry("deer", FootProfile.quad(Track.Shape.HOOF, 3, 4, 3.25, 5, 9)),
            Map.entry("zebra", FootProfile.quad(Track.Shape.SOLID_HOOF, 4, 4, 2.9, 9, 9)),
            Map.entry("giraffe", FootProfile.quad(Track.Shape.HOOF, 4, 5, 5, 10.5, 12.5)),
            Map.entry("elephant", FootProfile.quad(Track.Shape.ROUND, 10, 12, 8, 16, 16)),
            Map.entry("lion", FootProfile.quad(Track.Shape.CAT_PAW, 4, 5, 2.9, 8.5, 9.5)),
            Map.entry("hippo", FootProfile.quad(Track.Shape.ROUND, 6, 7, 7, 3.5, 20)),
            Map.entry("rhino", FootProfile.quadruped(Track.Shape.ROUND, 8, 11, 7, 13.5,
                    Track.Shape.ROUND, 8, 11, 5, 13.5)),
            Map.entry("tortoise", FootProfile.quad(Track.Shape.PAW, 5, 5, 8, 8.5, 7.5)),
            Map.entry("lizard", FootProfile.quad(Track.Shape.WEBBED, 5, 3, 5.5, 2.5, 2.5)),
            Map.entry("alligator", FootProfile.quadruped(Track.Shape.WEBBED, 5, 6, 9, 5,
                    Track.Shape.WEBBED, 12, 12, 11.5, 14)),
            Map.entry("duck", FootProfile.biped(Track.Shape.WEBBED, 3, 3, 1.5)),
            Map.entry("vulture", FootProfile.biped(Track.Shape.BIRD, 3, 3, 2)),
            Map.entry("snake", FootProfile.contact(Track.Shape.SLITHER, 3, 8)),
            Map.entry("coral_snake", FootProfile.contact(Track.Shape.SLITHER, 3, 8)),
            Map.entry("rattlesnake", FootProfile.contact(Track.Shape.SLITHER, 3, 8)),
            Map.entry("snail", FootProfile.contact(Track.Shape.SLITHER, 4, 6)),
            Map.entry("caterpillar", FootProfile.contact(Track.Shape.SLITHER, 2, 6))
    );

    /** The profile for this mob: its measured one, or one built from its shape (birds,
     * insects, the slithering), or {@code fallback}. */
    public static FootProfile profile(String registryId, FootProfile fallback) {
        // The namespace is stripped as in shape, so "naturalist:snail" and "snail" look up the
        // same entry.
        String id = registryId.substring(registryId.indexOf(':') + 1);
        // Measured profiles are returned as stored, so a mob in both tables never reaches the
        // shape-based cases below.
        if (PROFILES.containsKey(id)) return PROFILES.get(id);
        // Unmeasured birds, insects and slitherers get a generic profile for their shape.
        Track.Shape shape = SHAPES.get(id);
        // For example, "naturalist:robin" has no measured profile, and its BIRD entry yields this
        // generic two-footed profile, while "vulture" got its measured one above.
        if (shape == Track.Shape.BIRD) return FootProfile.biped(Track.Shape.BIRD, 2, 2, 1.5);
        // Butterfly, firefly and dragonfly reach this, since none of them has a measured profile.
        if (shape == Track.Shape.INSECT) return FootProfile.contact(Track.Shape.INSECT, 1, 2);
        // Catfish and bass land here, with sizes 3 and 7, unlike the measured snakes' 3 and 8.
        if (shape == Track.Shape.SLITHER) return FootProfile.contact(Track.Shape.SLITHER, 3, 7);
        // Ids missing from SHAPES give null, which matches none of the three cases, and any other
        // shape without a profile ends here too.
        return fallback;
    }
}
