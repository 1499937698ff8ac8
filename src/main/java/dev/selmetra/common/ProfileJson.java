/*
 * Decodes a JSON profile entry into a ProfileDefinition and throws IllegalArgumentException when
 * the input does not match. parse checks the root object and schema, and variant decodes each
 * adult or baby block into feet. The object, bool and number helpers enforce the allowed keys and
 * value types. Range checks beyond type and finiteness are left to the ProfileDefinition
 * constructor.
 */
package dev.selmetra.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Strict codec: rejects unknown fields rather than silently accepting mistakes. */
public final class ProfileJson {
    private ProfileJson() {
    }

    public static ProfileDefinition parse(JsonElement input) {
        var root = object(input, Set.of("schema", "enabled", "adult", "baby"));
        var schema = root.get("schema");
        // Accepts any numeric 1, so 1 and 1.0 both pass, while a string or a missing schema fails.
        if (schema == null || !schema.isJsonPrimitive() || !schema.getAsJsonPrimitive().isNumber()
                || schema.getAsDouble() != 1) {
            throw new IllegalArgumentException("Expected profile schema 1");
        }
        // enabled defaults to true when absent, but when present it must be a JSON boolean.
        boolean enabled = !root.has("enabled") || bool(root.get("enabled"));
        if (!enabled && (root.has("adult") || root.has("baby"))) {
            throw new IllegalArgumentException("Disabled entries cannot contain variants");
        }
        return new ProfileDefinition(enabled, root.has("adult") ? variant(root.get("adult")) : null,
                root.has("baby") ? variant(root.get("baby")) : null);
    }

    private static FootProfile variant(JsonElement input) {
        var json = object(input, Set.of("feet", "baby_scale"));
        if (!json.has("feet") || !json.get("feet").isJsonArray()) throw new IllegalArgumentException("Expected feet array");
        JsonArray array = json.getAsJsonArray("feet");
        // Checked before any element is decoded, so oversized arrays fail early; an empty array
        // passes here and is rejected by ProfileDefinition.
        if (array.size() > Stride.MAX_CONTACTS) throw new IllegalArgumentException("Too many contacts");
        List<FootProfile.Foot> feet = new ArrayList<>();
        for (var element : array) {
            var foot = object(element, Set.of("width", "length", "side", "forward", "shape", "phase"));
            var shape = foot.get("shape");
            if (shape == null || !shape.isJsonPrimitive() || !shape.getAsJsonPrimitive().isString()) {
                throw new IllegalArgumentException("Expected shape name");
            }
            // Every numeric field and phase are required, and an unknown shape name makes valueOf
            // throw IllegalArgumentException.
            feet.add(new FootProfile.Foot(number(foot, "width"), number(foot, "length"), number(foot, "side"),
                    number(foot, "forward"), Track.Shape.valueOf(shape.getAsString()), bool(foot.get("phase"))));
        }
        // baby_scale defaults to 0.5 when absent.
        return new FootProfile(feet, json.has("baby_scale") ? number(json, "baby_scale") : 0.5f);
    }

    /**
     * Only rejects keys outside the set; the callers check required keys themselves, and the error
     * message lists every key present.
     */
    private static JsonObject object(JsonElement e, Set<String> fields) {
        if (e == null || !e.isJsonObject()) throw new IllegalArgumentException("Expected object");
        var o = e.getAsJsonObject();
        if (!fields.containsAll(o.keySet())) throw new IllegalArgumentException("Unknown fields: " + o.keySet());
        return o;
    }

    private static boolean bool(JsonElement e) {
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException("Expected boolean");
        }
        return e.getAsBoolean();
    }

    private static float number(JsonObject json, String key) {
        var e = json.get(key);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("Expected number: " + key);
        }
        // The finite check also catches values too large for a float, e.g. 1e40 becomes infinity
        // after narrowing.
        float n = e.getAsFloat();
        if (!Float.isFinite(n)) {
            throw new IllegalArgumentException("Non-finite number: " + key);
        }
        return n;
    }
}
