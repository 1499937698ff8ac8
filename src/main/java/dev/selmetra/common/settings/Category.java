package dev.selmetra.common.settings;

import java.util.Locale;

/**
 * The six sections of the settings screen, in the order the screen lists them. The first three are
 * client settings; the last three are server settings.
 */
public enum Category {
    PRINTS(false),
    DISTANCE(false),
    COLOURS(false),
    VISIBILITY(true),
    LIFE(true),
    SURFACES(true);

    /** Whether this section edits server settings. */
    public final boolean server;

    Category(boolean server) {
        this.server = server;
    }

    /** The language key for this section's title. */
    public String titleKey() {
        // Locale.ROOT keeps the key the same under every player locale; for example, VISIBILITY
        // gives selmetra.settings.category.visibility.
        return "selmetra.settings.category." + name().toLowerCase(Locale.ROOT);
    }
}
