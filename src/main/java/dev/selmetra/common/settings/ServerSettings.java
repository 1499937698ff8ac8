package dev.selmetra.common.settings;

import dev.selmetra.common.SelmetraSettings;
import dev.selmetra.common.SurfacePolicy;
import dev.selmetra.common.TrackRules;
import dev.selmetra.vlib.core.SettingsSchema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The server's settings: schema-validated values and, from them, the {@link SurfacePolicy} and the
 * {@link TrackRules} the tracker reads.
 */
public record ServerSettings(Map<String, Object> values, SurfacePolicy policy) {

    public ServerSettings(Map<String, Object> values, SurfacePolicy policy) {
        SettingsSchema schema = SelmetraSettings.SERVER;
        // With the size equal and every schema key looked up below, no extra key can slip in.
        if (values.size() != schema.entries().size()) {
            throw new IllegalArgumentException(
                    "Expected " + schema.entries().size() + " values, got " + values.size());
        }
        LinkedHashMap<String, Object> ordered = new LinkedHashMap<>();
        for (SettingsSchema.Entry entry : schema.entries()) {
            Object value = values.get(entry.key());
            // This constructor rejects rather than repairs. from() is the forgiving path.
            if (value == null || !entry.type().validDefault(value)) {
                throw new IllegalArgumentException(entry.key() + " = " + value + " is not allowed");
            }
            ordered.put(entry.key(), value instanceof List<?> list ? List.copyOf(list) : value);
        }
        // The policy is a view of two of the values, not a third setting, so equality is checked
        // rather than assumed.
        if (policy.softSurfaceTag() != (Boolean) ordered.get("useSoftSurfaceTag")
                || !surfaces(policy).equals(ordered.get("surfaces"))) {
            throw new IllegalArgumentException("The policy does not match the values: " + policy);
        }
        this.values = Collections.unmodifiableMap(ordered);
        this.policy = policy;
    }

    /** Builds from a value map, resetting invalid values and reporting each through {@code problem}. */
    public static ServerSettings from(Function<String, Object> value,
            Consumer<String> problem) {
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        for (SettingsSchema.Entry entry : SelmetraSettings.SERVER.entries()) {
            // A hand-edited or wrong-type value must be reset, not turn into an exception at startup.
            Object read = value.apply(entry.key());
            boolean allowed;
            try {
                // A type's check that throws counts as not allowed, and that value is reset like
                // any other.
                allowed = read != null && entry.type().validDefault(read);
            } catch (RuntimeException caught) {
                allowed = false;
            }
            if (!allowed) {
                // Each rejected key is reported once before falling back to its default.
                problem.accept(entry.key() + " = " + read + " is not allowed; using the default");
                read = SelmetraSettings.defaultValue(SelmetraSettings.SERVER, entry.key());
            }
            values.put(entry.key(), read);
        }
        // Building the policy may report further problems through the same consumer.
        SurfacePolicy policy = SurfacePolicy.fromSettings(
                (Boolean) values.get("useSoftSurfaceTag"),
                (List<String>) values.get("surfaces"),
                problem
        );
        // Surfaces are rewritten as the policy's sorted list, so the constructor's match check
        // holds.
        values.put("surfaces", surfaces(policy));
        return new ServerSettings(values, policy);
    }

    public static ServerSettings defaults() {
        // Problems are discarded; the default values are expected to pass.
        return from(key -> SelmetraSettings.defaultValue(SelmetraSettings.SERVER, key), problem -> {});
    }

    private static List<String> surfaces(SurfacePolicy policy) {
        // The list is sorted so policy order does not matter; for example, [b, a] becomes [a, b].
        ArrayList<String> sorted = new ArrayList<>(policy.surfaces());
        Collections.sort(sorted);
        return List.copyOf(sorted);
    }

    /** These settings with {@code policy}, written back into its two values. */
    public ServerSettings withPolicy(SurfacePolicy policy) {
        // Only the two policy values change; every other value is carried over.
        LinkedHashMap<String, Object> changed = new LinkedHashMap<>(values);
        changed.put("useSoftSurfaceTag", policy.softSurfaceTag());
        changed.put("surfaces", surfaces(policy));
        return new ServerSettings(changed, policy);
    }

    public Object get(String key) {
        // An unknown key throws rather than returning null.
        if (!values.containsKey(key)) {
            throw new IllegalArgumentException("Unknown server setting " + key);
        }
        return values.get(key);
    }

    /** The tracker's read surface, derived from these same values. */
    public TrackRules rules() {
        return SelmetraSettings.rules(values::get);
    }
}
