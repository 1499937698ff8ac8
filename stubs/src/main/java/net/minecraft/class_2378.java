// Stand-in for Minecraft's Registry (class_2378), so the mod can build and run without the game.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.*;

public interface class_2378<T> {
    class_2960 method_10221(T value);
    T method_10223(class_2960 id);
    boolean method_10250(class_2960 id);

    /** Adds a value; throws IllegalStateException when frozen or when the id or value is already there. */
    <V extends T> V register(class_2960 id, V value);
    class_5321<? extends class_2378<T>> key();
    Set<class_2960> ids();
    void freeze();
    boolean isIn(class_6862<T> tag, T value);

    static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T value) {
        return registry.register(id, value);
    }

    /** The one registry kind: ids both ways, tags, a frozen flag; defaulted when given a default id. */
    final class Simple<T> implements class_7922<T> {
        private final class_5321<class_2378<T>> key;
        private final class_2960 defaultId;
        private final Map<class_2960, T> byId = new LinkedHashMap<>();
        private final Map<T, class_2960> byValue = new IdentityHashMap<>();
        private final Map<class_6862<T>, Set<T>> tags = new HashMap<>();
        private boolean frozen;

        public Simple(class_5321<class_2378<T>> key, class_2960 defaultId) { this.key = key; this.defaultId = defaultId; }

        @Override public synchronized class_2960 method_10221(T value) {
            class_2960 id = byValue.get(value);
            return id != null ? id : defaultId;
        }
        @Override public synchronized T method_10223(class_2960 id) {
            T v = id == null ? null : byId.get(id);
            return v != null || defaultId == null ? v : byId.get(defaultId);
        }
        @Override public synchronized boolean method_10250(class_2960 id) { return byId.containsKey(id); }
        @Override public synchronized <V extends T> V register(class_2960 id, V value) {
            if (frozen) throw new IllegalStateException("Registry is already frozen (trying to add key " + id + ")");
            if (byId.containsKey(id)) throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + key.method_29177());
            if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.method_29177());
            byId.put(id, value);
            byValue.put(value, id);
            return value;
        }
        @Override public class_5321<class_2378<T>> key() { return key; }
        /**
         * This returns a snapshot, so later registrations don't show in it, unlike Minecraft's
         * live unmodifiable view of the ids.
         */
        @Override public synchronized Set<class_2960> ids() { return Set.copyOf(byId.keySet()); }
        @Override public synchronized void freeze() { frozen = true; }
        public synchronized boolean frozen() { return frozen; }
        @Override public synchronized boolean isIn(class_6862<T> tag, T value) { return tags.getOrDefault(tag, Set.of()).contains(value); }
        public synchronized Set<T> tag(class_6862<T> tag) { return Set.copyOf(tags.getOrDefault(tag, Set.of())); }

        /**
         * Refills every tag from data/<ns>/tags/<folder>/<path>.json files: "values" lists ids, "#tag" references
         * and {"id", "required"} objects; "replace" drops what earlier packs said. Unknown ids are skipped.
         */
        public void reloadTags(class_3300 manager, String folder) {
            String prefix = "tags/" + folder + "/";
            Map<class_2960, List<String>> raw = new HashMap<>();
            for (var e : manager.findAll(prefix, id -> id.path().endsWith(".json")).entrySet()) {
                String p = e.getKey().path();
                class_2960 tagId = e.getKey().withPath(p.substring(prefix.length(), p.length() - 5));
                for (class_3298 r : e.getValue()) {
                    try (var in = new InputStreamReader(r.method_14482(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                        List<String> values = raw.computeIfAbsent(tagId, k -> new ArrayList<>());
                        if (json.has("replace") && json.get("replace").getAsBoolean()) values.clear();
                        for (JsonElement v : json.getAsJsonArray("values"))
                            values.add(v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString());
                    } catch (Exception bad) {
                        System.err.println("Couldn't read tag " + tagId + " from " + r + ": " + bad);
                    }
                }
            }
            Map<class_6862<T>, Set<T>> built = new HashMap<>();
            for (class_2960 id : raw.keySet()) built.put(class_6862.method_40092(key, id), resolve(id, raw, new HashSet<>()));
            synchronized (this) { tags.clear(); tags.putAll(built); }
        }

        private Set<T> resolve(class_2960 tag, Map<class_2960, List<String>> raw, Set<class_2960> seen) {
            Set<T> out = new LinkedHashSet<>();
            if (!seen.add(tag)) return out;
            // An id or #reference that names nothing is dropped silently whatever its "required"
            // flag says; Minecraft fails the whole tag when a required entry is missing.
            for (String v : raw.getOrDefault(tag, List.of())) {
                if (v.startsWith("#")) out.addAll(resolve(class_2960.method_60654(v.substring(1)), raw, seen));
                else { T value = byId.get(class_2960.method_60654(v)); if (value != null) out.add(value); }
            }
            return out;
        }

        @Override public String toString() { return "Registry[" + key.method_29177() + " (" + byId.size() + ")]"; }
    }
}
