/*
 * Defines the server and client settings schemas and turns looked-up setting values into
 * TrackRules and ClientLook. Each schema entry gives a key, a value type with its bounds, a
 * default, a null argument and sometimes a description. The rules and look methods take a lookup
 * function keyed by setting name and cast what it returns to Integer, Double, Boolean, String or
 * List, so that function must hand back values of exactly those types. Settings given in seconds
 * are multiplied by 20 to become ticks.
 */
package dev.selmetra.common;

import dev.selmetra.vlib.core.SettingTypes;
import dev.selmetra.vlib.core.SettingsSchema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Function;

public final class SelmetraSettings {
    private SelmetraSettings() {
    }

    /**
     * Validates one entry of the surfaces list. It accepts only a String no longer than
     * SurfacePolicy.MAX_ID_LENGTH shaped as namespace:path. The namespace may hold lowercase
     * letters, digits, underscore, dot and dash, and the path may also hold a slash. So
     * "minecraft:sand" passes, while "Minecraft:Sand", "sand" and any non-String value fail.
     */
    public static boolean blockId(Object value) {
        return value instanceof String text && text.length() <= SurfacePolicy.MAX_ID_LENGTH && text.matches("[a-z0-9_.-]+:[a-z0-9_./-]+");
    }

    /**
     * The mode choices come from the enum names, so the VISIBLE default is always one of the
     * allowed values. The integer and decimal bounds here are the ranges a loaded value must fall
     * within.
     */
    public static final SettingsSchema SERVER = SettingsSchema.builder("selmetra.configuration.", "selmetra-server-")
        .add(
            "mode",
            SettingTypes.choice(names(TrackRules.Mode.values())),
            TrackRules.Mode.VISIBLE.name(),
            null,
            "Server enforced. VISIBLE: everyone sees tracks; ITEM: only worn Trackers reveal them. Live reload supported."
        )
        .add("playerTracks", SettingTypes.bool(), true, null, "Allow player tracks in both singleplayer and multiplayer.")
        .add("lifetimeSeconds", SettingTypes.integer(10, 3600), 600, null, "Tunable lifetime in seconds of game simulation, not wall time.")
        .add("weatherMultiplier", SettingTypes.decimal(1, 10), 2.0, null, "Wear multiplier while rain or snow reaches a track. 2 halves lifetime under constant precipitation.")
        .add("maxTrailStepsPerSource", SettingTypes.integer(32, 4096), 1024, null, "Whole trail steps per source, independent of foot count. Pressure can shorten lifetime.")
        .add("maxTrailStepsPerServer", SettingTypes.integer(128, 65536), 8192, null, "Whole steps across all dimensions. Largest histories are reduced first.")
        .add("strideScale", SettingTypes.decimal(0.25, 4), 1.0, null, "Multiplies every source's footfall spacing (about 0.45 x body size). Replaces walkIntervalTicks/sprintIntervalTicks.")
        .add("unaidedClearSeconds", SettingTypes.integer(0, 3600), 60, null, "Without goggles, prints stay fully visible for this many seconds of simulation after they are made.")
        .add("unaidedVisibleSeconds", SettingTypes.integer(0, 3600), 180, null, "Without goggles, prints fade out by this age in seconds and are no longer sent. Goggles show the full lifetime.")
        .add("visibleRange", SettingTypes.decimal(4, 64), 24.0, null)
        .add("trackerRange", SettingTypes.decimal(4, 64), 32.0, null)
        .add("useSoftSurfaceTag", SettingTypes.bool(), true, null, "Allow deformable ground from the selmetra:track_surfaces block tag: soil/grass, sand, gravel, clay, mud, moss and snow. Does not include hard floors.")
        .add("surfaces", SettingTypes.list(SelmetraSettings::blockId, 0, SurfacePolicy.MAX_SURFACES), List.of(
            "minecraft:sand", "minecraft:red_sand", "minecraft:dirt", "minecraft:dirt_path", "minecraft:mud",
            "minecraft:snow", "minecraft:snow_block", "minecraft:podzol", "minecraft:coarse_dirt"
        ), null, "Additional block IDs. Set useSoftSurfaceTag=false to use only this list. Hard blocks require an explicit override here or in a data pack.")
        .build();

    /**
     * The color entries are bounded to 0..0xffffff, so each holds a 24-bit RGB value with no
     * alpha.
     */
    public static final SettingsSchema CLIENT = SettingsSchema.builder("selmetra.configuration.", "selmetra-client-")
        .add("trackSize", SettingTypes.decimal(0.3, 2), 1.0, null)
        .add("opacity", SettingTypes.decimal(0.05, 1), 0.65, null)
        .add("indentStrength", SettingTypes.decimal(0, 2), 1.0, null, "Pixel-lip contrast; 0 is a flat print, 1 is the default pressed-ground effect.")
        .add("drawDistance", SettingTypes.decimal(4, 64), 48.0, null, "Limited by the server range.")
        .add("maxDecalsPerFrame", SettingTypes.integer(1, 600), 600, null, "The server sends at most 600 prints with goggles and 300 without.")
        .add("groundParticles", SettingTypes.bool(), true, null)
        .add("animalColor", SettingTypes.integer(0, 0xffffff), 0xC9A55C, null, "RGB integers: animals amber, mobs coral, players blue.")
        .add("mobColor", SettingTypes.integer(0, 0xffffff), 0xCF7464, null)
        .add("playerColor", SettingTypes.integer(0, 0xffffff), 0x70AFCC, null)
        .build();

    /**
     * Collects the constant names in declaration order, which is the form rules later passes to
     * Mode.valueOf.
     */
    private static List<String> names(Enum<?>[] values) {
        ArrayList<String> names = new ArrayList<>();
        for (Enum<?> value : values) names.add(value.name());
        return names;
    }

    /**
     * Passes the entry's default through its own read step, so the value comes back in the same
     * form a loaded setting would have.
     */
    public static Object defaultValue(SettingsSchema schema, String key) {
        SettingsSchema.Entry entry = schema.get(key);
        return entry.read(entry.defaultValue());
    }

    /**
     * The argument order must match the TrackRules constructor. Mode.valueOf throws if the stored
     * mode name is not an enum constant. The three seconds settings become ticks, so the default
     * lifetime of 600 seconds becomes 12000 ticks.
     */
    public static TrackRules rules(Function<String, Object> value) {
        // Copying into a HashSet drops duplicate block IDs and loses list order. This unchecked
        // cast needs the lookup to return a List of Strings.
        HashSet<String> surfaces = new HashSet<>((List<String>) value.apply("surfaces"));
        return new TrackRules(
            integer(value, "lifetimeSeconds") * 20,
            decimal(value, "weatherMultiplier"),
            integer(value, "maxTrailStepsPerSource"),
            integer(value, "maxTrailStepsPerServer"),
            decimal(value, "strideScale"),
            decimal(value, "visibleRange"),
            decimal(value, "trackerRange"),
            (Boolean) value.apply("playerTracks"),
            TrackRules.Mode.valueOf((String) value.apply("mode")),
            surfaces,
            integer(value, "unaidedClearSeconds") * 20,
            integer(value, "unaidedVisibleSeconds") * 20
        );
    }

    /**
     * The argument order must match the ClientLook constructor, and the colors stay packed RGB
     * integers.
     */
    public static ClientLook look(Function<String, Object> value) {
        return new ClientLook(
            decimal(value, "trackSize"),
            decimal(value, "opacity"),
            decimal(value, "indentStrength"),
            decimal(value, "drawDistance"),
            integer(value, "maxDecalsPerFrame"),
            (Boolean) value.apply("groundParticles"),
            integer(value, "animalColor"),
            integer(value, "mobColor"),
            integer(value, "playerColor")
        );
    }

    /**
     * Unboxing throws a NullPointerException on a missing value and a ClassCastException when the
     * value is not an Integer.
     */
    private static int integer(Function<String, Object> value, String key) {
        return (Integer) value.apply(key);
    }

    /**
     * This needs a Double: an Integer value throws ClassCastException here rather than being
     * widened.
     */
    private static double decimal(Function<String, Object> value, String key) {
        return (Double) value.apply(key);
    }
}
