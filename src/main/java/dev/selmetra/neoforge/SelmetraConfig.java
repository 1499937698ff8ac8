/*
 * Declares the server and client config specs and keeps the loaded ModConfig for each side. It
 * exposes the server-derived ServerSettings, TrackRules and SurfacePolicy through a cache that is
 * rebuilt lazily after invalidate(). Values are read by their TOML key through two key maps.
 * Writes go through write(), which checks a whole batch against the settings schema and takes a
 * snapshot of the old values. It then sets the new values and saves, and rolls back on failure. A
 * write fails until loaded() has stored the matching ModConfig.
 */
package dev.selmetra.neoforge;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.mojang.logging.LogUtils;

import dev.selmetra.common.GenerationCache;
import dev.selmetra.common.SelmetraSettings;
import dev.selmetra.common.SurfacePolicy;
import dev.selmetra.common.TrackRules;
import dev.selmetra.common.settings.SaveResult;
import dev.selmetra.common.settings.ServerSettings;
import dev.selmetra.vlib.core.SettingsSchema;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.slf4j.Logger;

public final class SelmetraConfig {
  private static final Logger LOG = LogUtils.getLogger();

  // Cached per config generation; invalidate() forces a recompute on the next read.
  private record Computed(ServerSettings settings, TrackRules rules, SurfacePolicy policy) {}

  /**
   * Built only from server values, so client settings never reach this cache.
   */
  private static final GenerationCache<Computed> COMPUTED = new GenerationCache<>(SelmetraConfig::compute);
  /**
   * Volatile because loaded() stores these from config events, and write() reads them on whatever
   * thread calls it.
   */
  private static volatile ModConfig serverConfig;
  private static volatile ModConfig clientConfig;

  public static void invalidate() {
    COMPUTED.invalidate();
  }

  /**
   * The side is matched by spec identity; a config for any other spec stores nothing, but the
   * cache is still invalidated.
   */
  public static void loaded(ModConfig config) {
    if (config.getSpec() == SERVER) serverConfig = config;
    else if (config.getSpec() == CLIENT) clientConfig = config;
    invalidate();
  }

  /**
   * Static fields initialize in textual order, so every server define below runs on S before
   * SERVER is built from it.
   */
  private static final ModConfigSpec.Builder S = new ModConfigSpec.Builder();
  public static final ModConfigSpec.EnumValue<TrackRules.Mode> MODE =
      S.comment("Server enforced. VISIBLE: everyone sees tracks; ITEM: only worn Trackers reveal them. Live reload supported.")
          .defineEnum("mode", TrackRules.Mode.VISIBLE);
  public static final ModConfigSpec.BooleanValue PLAYERS =
      S.comment("Allow player tracks in both singleplayer and multiplayer.")
          .define("playerTracks", true);
  public static final ModConfigSpec.IntValue LIFETIME =
      S.comment("Tunable lifetime in seconds of game simulation, not wall time.")
          .defineInRange("lifetimeSeconds", 600, 10, 3600);
  public static final ModConfigSpec.DoubleValue WEATHER =
      S.comment("Wear multiplier while rain or snow reaches a track. 2 halves lifetime under constant precipitation.")
          .defineInRange("weatherMultiplier", 2.0, 1.0, 10.0);
  public static final ModConfigSpec.IntValue PER_SOURCE =
      S.comment("Whole trail steps per source, independent of foot count. Pressure can shorten lifetime.")
          .defineInRange("maxTrailStepsPerSource", 1024, 32, 4096);
  public static final ModConfigSpec.IntValue TOTAL =
      S.comment("Whole steps across all dimensions. Largest histories are reduced first.")
          .defineInRange("maxTrailStepsPerServer", 8192, 128, 65536);
  public static final ModConfigSpec.DoubleValue STRIDE =
      S.comment("Multiplies every source's footfall spacing (about 0.45 x body size). Replaces walkIntervalTicks/sprintIntervalTicks.")
          .defineInRange("strideScale", 1.0, 0.25, 4.0);
  public static final ModConfigSpec.IntValue UNAIDED_CLEAR =
      S.comment("Without goggles, prints stay fully visible for this many seconds of simulation after they are made.")
          .defineInRange("unaidedClearSeconds", 60, 0, 3600);
  public static final ModConfigSpec.IntValue UNAIDED_VISIBLE =
      S.comment("Without goggles, prints fade out by this age in seconds and are no longer sent. Goggles show the full lifetime.")
          .defineInRange("unaidedVisibleSeconds", 180, 0, 3600);
  public static final ModConfigSpec.DoubleValue VISIBLE_RANGE = S.defineInRange("visibleRange", 24D, 4D, 64D);
  public static final ModConfigSpec.DoubleValue TRACKER_RANGE = S.defineInRange("trackerRange", 32D, 4D, 64D);
  public static final ModConfigSpec.BooleanValue SOFT_SURFACES =
      S.comment("Allow deformable ground from the selmetra:track_surfaces block tag: soil/grass, sand, gravel, clay, mud, moss and snow. Does not include hard floors.")
          .define("useSoftSurfaceTag", true);
  /**
   * Every entry must pass SelmetraSettings::blockId, and the list holds 0 to 1024 entries.
   * "minecraft:dirt" is the value supplied for a newly added entry.
   */
  public static final ModConfigSpec.ConfigValue<List<? extends String>> SURFACES =
      S.comment("Additional block IDs. Set useSoftSurfaceTag=false to use only this list. Hard blocks require an explicit override here or in a data pack.")
          .defineList(
              List.of("surfaces"),
              () -> List.of("minecraft:sand","minecraft:red_sand","minecraft:dirt","minecraft:dirt_path","minecraft:mud",
                  "minecraft:snow","minecraft:snow_block","minecraft:podzol","minecraft:coarse_dirt"),
              () -> "minecraft:dirt",
              SelmetraSettings::blockId,
              ModConfigSpec.Range.of(0,1024));
  /**
   * Built after the last server define; anything defined on S later would not be part of this
   * spec.
   */
  public static final ModConfigSpec SERVER = S.build();

  /**
   * A separate builder keeps the client keys out of the server spec and its file.
   */
  private static final ModConfigSpec.Builder C = new ModConfigSpec.Builder();
  public static final ModConfigSpec.DoubleValue SIZE = C.defineInRange("trackSize", 1D, .3D, 2D);
  public static final ModConfigSpec.DoubleValue OPACITY = C.defineInRange("opacity", .65D, .05D, 1D);
  public static final ModConfigSpec.DoubleValue INDENT =
      C.comment("Pixel-lip contrast; 0 is a flat print, 1 is the default pressed-ground effect.")
          .defineInRange("indentStrength", 1D, 0D, 2D);
  public static final ModConfigSpec.DoubleValue DRAW_DISTANCE =
      C.comment("Limited by the server range.")
          .defineInRange("drawDistance", 48D, 4D, 64D);
  public static final ModConfigSpec.IntValue DRAW_CAP =
      C.comment("The server sends at most 600 prints with goggles and 300 without.")
          .defineInRange("maxDecalsPerFrame", 600, 1, 600);
  public static final ModConfigSpec.BooleanValue PARTICLES = C.define("groundParticles", true);
  public static final ModConfigSpec.IntValue ANIMAL_COLOR =
      C.comment("RGB integers: animals amber, mobs coral, players blue.")
          .defineInRange("animalColor", 0xC9A55C, 0, 0xFFFFFF);
  public static final ModConfigSpec.IntValue MOB_COLOR = C.defineInRange("mobColor", 0xCF7464, 0, 0xFFFFFF);
  public static final ModConfigSpec.IntValue PLAYER_COLOR = C.defineInRange("playerColor", 0x70AFCC, 0, 0xFFFFFF);
  public static final ModConfigSpec CLIENT = C.build();

  public static TrackRules rules() {
    return COMPUTED.get().rules();
  }

  public static SurfacePolicy surfacePolicy() {
    return COMPUTED.get().policy();
  }

  public static ServerSettings serverSettings() {
    return COMPUTED.get().settings();
  }

  /**
   * ServerSettings.from reads every server value through serverValue and reports warnings to the
   * log. Rules and policy come from that same settings object, so all three cached parts reflect
   * one read.
   */
  private static Computed compute() {
    ServerSettings settings = ServerSettings.from(SelmetraConfig::serverValue, LOG::warn);
    return new Computed(settings, settings.rules(), settings.policy());
  }

  // Maps each TOML key to its config value.
  private static final Map<String,ModConfigSpec.ConfigValue<?>> SERVER_VALUES = byKey(
      MODE, PLAYERS, LIFETIME, WEATHER, PER_SOURCE, TOTAL, STRIDE, UNAIDED_CLEAR, UNAIDED_VISIBLE,
      VISIBLE_RANGE, TRACKER_RANGE, SOFT_SURFACES, SURFACES);
  /**
   * Client keys have their own map, so a client key passed to the server lookups is rejected as
   * unknown, and a server key passed to the client lookups is rejected the same way.
   */
  private static final Map<String,ModConfigSpec.ConfigValue<?>> CLIENT_VALUES = byKey(
      SIZE, OPACITY, INDENT, DRAW_DISTANCE, DRAW_CAP, PARTICLES, ANIMAL_COLOR, MOB_COLOR, PLAYER_COLOR);

  /**
   * Keys on the last path element; "surfaces" has the path ["surfaces"] and keys as "surfaces". A
   * repeated last element would replace the earlier entry, and LinkedHashMap keeps declaration
   * order.
   */
  private static Map<String,ModConfigSpec.ConfigValue<?>> byKey(ModConfigSpec.ConfigValue<?>...values) {
    LinkedHashMap<String,ModConfigSpec.ConfigValue<?>> map = new LinkedHashMap<>();
    for (ModConfigSpec.ConfigValue<?> value : values) map.put(value.getPath().getLast(), value);
    return map;
  }

  /** Turns enums into their names and lists into immutable copies; other values pass through. */
  static Object readForm(Object got) {
    // For example, MODE set to VISIBLE reads as "VISIBLE", which is the same form write() turns
    // back into the enum.
    return got instanceof Enum<?> e ? e.name() : got instanceof List<?> list ? List.copyOf(list) : got;
  }

  /** The current server value under its TOML key. */
  public static Object serverValue(String key) {
    // An unknown key throws IllegalArgumentException from value() rather than returning null.
    return readForm(serverConfigValue(key).get());
  }

  public static Object clientValue(String key) {
    return readForm(clientConfigValue(key).get());
  }

  static ModConfigSpec.ConfigValue<?> serverConfigValue(String key) {
    return value(SERVER_VALUES, key);
  }

  static ModConfigSpec.ConfigValue<?> clientConfigValue(String key) {
    return value(CLIENT_VALUES, key);
  }

  /**
   * Shared by every key lookup, so a misspelt key fails loudly instead of yielding null.
   */
  private static ModConfigSpec.ConfigValue<?> value(Map<String,ModConfigSpec.ConfigValue<?>> values, String key) {
    ModConfigSpec.ConfigValue<?> value = values.get(key);
    if (value == null) throw new IllegalArgumentException("Unknown setting " + key);
    return value;
  }

  /** Writes a whole batch of edits or none of them. Every value is checked against the settings schema
      before anything is touched; if setting or saving fails, the previous values are restored. The
      COMPUTED cache is invalidated afterwards either way. */
  public static SaveResult writeServer(Map<String,Object> changes) {
    // For server writes, the changed callback is invalidate(), so derived rules and policy are
    // rebuilt on the next read.
    return write(serverConfig, SelmetraSettings.SERVER, SERVER_VALUES, changes, SelmetraConfig::invalidate);
  }

  /**
   * Client writes never touch COMPUTED; the caller's runnable is the only notice that values
   * changed.
   */
  public static SaveResult writeClient(Map<String,Object> changes, Runnable changed) {
    return write(clientConfig, SelmetraSettings.CLIENT, CLIENT_VALUES, changes, changed);
  }

  private static SaveResult write(
      ModConfig modConfig,
      SettingsSchema schema,
      Map<String,ModConfigSpec.ConfigValue<?>> values,
      Map<String,Object> changes,
      Runnable changed) {
    // An empty batch reports success without touching the file and without running changed.
    if (changes.isEmpty()) return SaveResult.SAVED;
    IConfigSpec.ILoadedConfig loaded = modConfig == null ? null : modConfig.getLoadedConfig();
    // The ModConfig is null until loaded() has seen this side's spec, and a ModConfig may also
    // have no loaded config.
    if (loaded == null) return SaveResult.failed("the settings file is not loaded");
    CommentedConfig config = loaded.config();
    LinkedHashMap<ModConfigSpec.ConfigValue<?>,Object> typed = new LinkedHashMap<>();
    for (Map.Entry<String,Object> change : changes.entrySet()) {
      String key = change.getKey();
      Object value = change.getValue();
      // Rejects the whole batch at the first key the schema lacks, null value or value the schema
      // type refuses. This happens before any value is set, so a rejected batch leaves the file
      // untouched.
      try {
        if (!schema.has(key) || value == null || !schema.get(key).type().validDefault(value))
          return SaveResult.failed(key + " = " + value + " is not allowed");
      } catch (RuntimeException ex) {
        // An exception thrown by the schema check is turned into the same kind of failure result
        // instead of escaping.
        return SaveResult.failed(key + " = " + value + " is not allowed (" + ex + ")");
      }
      ModConfigSpec.ConfigValue<?> configValue = value(values, key);
      // MODE is stored as its enum, so the incoming name is converted; for example "ITEM" becomes
      // TrackRules.Mode.ITEM. Every other value is stored as given.
      typed.put(configValue, configValue == MODE ? TrackRules.Mode.valueOf((String) value) : value);
    }
    // The snapshot is taken after all checks and before any set, so the rollback restores the
    // exact prior raw values, including null for a key that was absent.
    LinkedHashMap<ModConfigSpec.ConfigValue<?>,Object> old = new LinkedHashMap<>();
    for (ModConfigSpec.ConfigValue<?> configValue : typed.keySet())
      old.put(configValue, config.get(configValue.getPath()));
    try {
      // The values are set in memory in batch order, and only then is the file written by save().
      typed.forEach((entryKey, entryValue) -> config.set(entryKey.getPath(), entryValue));
      loaded.save();
    } catch (RuntimeException ex) {
      try {
        // A failed set can leave part of the batch applied; restore before republishing.
        old.forEach((oldKey, oldValue) -> config.set(oldKey.getPath(), oldValue));
      } catch (RuntimeException restoring) {
        // A failure while restoring is attached to the original exception, which is then logged
        // and reported.
        ex.addSuppressed(restoring);
      }
      // The per-value caches are cleared on the failure path too, so get() re-reads whatever the
      // config now holds instead of a stale copy.
      typed.keySet().forEach(ModConfigSpec.ConfigValue::clearCache);
      changed.run();
      LOG.warn("Could not save Selmetra's settings", ex);
      return SaveResult.failed("could not save (" + ex + ")");
    }
    // On success the caches are cleared before changed runs, so anything the callback reads sees
    // the new values.
    typed.keySet().forEach(ModConfigSpec.ConfigValue::clearCache);
    changed.run();
    return SaveResult.SAVED;
  }

}
