/*
 * Loads a bundled JSON resource once, during class initialization, into two immutable lookups:
 * entity type to profile definition, and a set of excluded types. Entities point to definitions by
 * their index in the definitions array, so several types can share one definition. A missing
 * resource, an unsupported schema, a bad index, a failed parse or a failed consistency check
 * becomes an ExceptionInInitializerError, so the class never serves partial data.
 */
package dev.selmetra.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BundledProfiles {
	private static final Map<String, ProfileDefinition> PROFILES;
	private static final Set<String> EXCLUDED;

	static {
		try (InputStream stream = BundledProfiles.class.getResourceAsStream("/selmetra/vanilla_profiles.json")) {
			if (stream == null)
				throw new IllegalStateException("Missing bundled vanilla profile data");
			JsonObject json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
			if (json.get("schema").getAsInt() != 1)
				throw new IllegalStateException("Unsupported bundled profile schema");
			List<ProfileDefinition> definitions = new ArrayList<>();
			for (JsonElement element : json.getAsJsonArray("definitions"))
				definitions.add(ProfileJson.parse(element));
			Map<String, ProfileDefinition> entries = new HashMap<>();
			for (var entry : json.getAsJsonObject("entities").entrySet()) {
				// The value is an index into the definitions array, so "x": 2 maps x to the third
				// definition; an index out of range throws and is wrapped below.
				ProfileDefinition definition = definitions.get(entry.getValue().getAsInt());
				// Each mapped definition must yield a non-null, non-disabled selection for
				// select(false), or loading stops.
				if (definition.select(false) == null || definition.select(false).disabled())
					throw new IllegalStateException("Bundled source requires an adult profile: " + entry.getKey());
				entries.put(entry.getKey(), definition);
			}
			Set<String> excluded = new HashSet<>();
			for (JsonElement element : json.getAsJsonArray("excluded"))
				excluded.add(element.getAsString());
			// A type may not be both profiled and excluded.
			if (!Collections.disjoint(entries.keySet(), excluded))
				throw new IllegalStateException("Overlapping footprint/exclusion entries");
			// Both copies are unmodifiable, so types() and excludedTypes() hand out read-only
			// views.
			PROFILES = Map.copyOf(entries);
			EXCLUDED = Set.copyOf(excluded);
		} catch (IOException | RuntimeException exception) {
			throw new ExceptionInInitializerError(exception);
		}
	}

	private BundledProfiles() {
	}

	public static ProfileDefinition definition(String type) {
		// Returns null for any type without a profile, including excluded types.
		return PROFILES.get(type);
	}

	public static Set<String> types() {
		return PROFILES.keySet();
	}

	public static Set<String> excludedTypes() {
		return EXCLUDED;
	}
}
