package dev.selmetra.common.settings;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * One setting's place in the settings screen. Where a row sits is a single list,
 * {@link SettingsRow#ALL}.
 */
public record SettingsRow(String key, Category category, boolean server, SliderGrid grid) {

    public SettingsRow {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(category, "category");
        // Checked when the class loads, so a client row placed under VISIBILITY stops the class
        // from loading.
        if (category.server != server) {
            throw new IllegalArgumentException(key + " is listed under " + category);
        }
    }

    // language keys
    // These two use the settings namespace for their names.
    private static final Set<String> RENAMED = Set.of("visibleRange", "trackerRange");

    /** The language key for the setting's name. */
    public String labelKey() {
        // For example, visibleRange gives selmetra.settings.visibleRange and trackSize gives
        // selmetra.configuration.trackSize.
        String prefix = RENAMED.contains(key) ? "selmetra.settings." : "selmetra.configuration.";
        return prefix + key;
    }

    /** The setting's tooltip key, or {@code null} when it has none. */
    public String tooltipKey() {
        // Callers must handle null; only keys in TOOLTIPS have a tooltip.
        return TOOLTIPS.contains(key) ? "selmetra.settings." + key + ".tooltip" : null;
    }

    /**
     * A key listed here without a row in ALL raises no error; it is simply never asked for.
     */
    private static final Set<String> TOOLTIPS = Set.of(
            "mode", "playerTracks", "lifetimeSeconds", "weatherMultiplier",
            "maxTrailStepsPerSource", "maxTrailStepsPerServer", "strideScale",
            "unaidedClearSeconds", "unaidedVisibleSeconds", "useSoftSurfaceTag", "surfaces",
            "indentStrength", "drawDistance", "maxDecalsPerFrame");

    /** The language key for a mode's name. */
    public static String modeKey(String mode) {
        return "selmetra.settings.mode." + mode;
    }

    /** Whether this row is a colour. */
    public boolean colour() {
        return category == Category.COLOURS;
    }

    private static SettingsRow client(String key, Category category, SliderGrid grid) {
        return new SettingsRow(key, category, false, grid);
    }

    private static SettingsRow server(String key, Category category, SliderGrid grid) {
        return new SettingsRow(key, category, true, grid);
    }

    private static SliderGrid decimals(double min, double max, double step, int decimals) {
        return new SliderGrid(min, max, step, decimals, false);
    }

    private static SliderGrid integers(int min, int max, int step) {
        return new SliderGrid(min, max, step, 0, true);
    }

    /** Every row, in the order the screen shows them. */
    public static final List<SettingsRow> ALL = List.of(
            client("trackSize", Category.PRINTS, decimals(0.3, 2.0, 0.05, 2)),
            client("opacity", Category.PRINTS, decimals(0.05, 1.0, 0.05, 2)),
            client("indentStrength", Category.PRINTS, decimals(0.0, 2.0, 0.05, 2)),
            client("groundParticles", Category.PRINTS, null),

            client("drawDistance", Category.DISTANCE, decimals(4, 64, 1, 0)),
            client("maxDecalsPerFrame", Category.DISTANCE, integers(1, 600, 1)),

            client("animalColor", Category.COLOURS, null),
            client("mobColor", Category.COLOURS, null),
            client("playerColor", Category.COLOURS, null),

            server("mode", Category.VISIBILITY, null),
            server("playerTracks", Category.VISIBILITY, null),
            server("unaidedClearSeconds", Category.VISIBILITY, integers(0, 3600, 5)),
            server("unaidedVisibleSeconds", Category.VISIBILITY, integers(0, 3600, 5)),
            server("visibleRange", Category.VISIBILITY, decimals(4, 64, 1, 0)),
            server("trackerRange", Category.VISIBILITY, decimals(4, 64, 1, 0)),

            server("lifetimeSeconds", Category.LIFE, integers(10, 3600, 10)),
            server("weatherMultiplier", Category.LIFE, decimals(1.0, 10.0, 0.1, 1)),
            server("maxTrailStepsPerSource", Category.LIFE, integers(32, 4096, 32)),
            server("maxTrailStepsPerServer", Category.LIFE, integers(128, 65536, 128)),
            server("strideScale", Category.LIFE, decimals(0.25, 4.0, 0.05, 2)),

            server("useSoftSurfaceTag", Category.SURFACES, null),
            server("surfaces", Category.SURFACES, null));

    private static final Map<String, SettingsRow> BY_KEY;

    static {
        LinkedHashMap<String, SettingsRow> map = new LinkedHashMap<>();
        for (SettingsRow row : ALL) {
            // A duplicate key fails when the class loads, not at lookup.
            if (map.put(row.key, row) != null) {
                throw new IllegalStateException("Two rows for " + row.key);
            }
        }
        // Map.copyOf drops order; that is fine because ALL keeps it and this map is only for
        // lookup.
        BY_KEY = Map.copyOf(map);
    }

    /** The row for {@code key}. A setting with no place on the screen is thrown, not defaulted. */
    public static SettingsRow of(String key) {
        SettingsRow row = BY_KEY.get(key);
        if (row == null) throw new IllegalArgumentException("No settings row for " + key);
        return row;
    }

    /** The rows of one category, in the order the screen shows them. */
    public static List<SettingsRow> in(Category category) {
        // A new list is built on every call, filtered from ALL in screen order.
        return ALL.stream().filter(row -> row.category == category).toList();
    }
}
