package dev.selmetra.vlib.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A mod's settings file, declared once: its keys, types, defaults, descriptions, label keys, and
 * the prefix of its temporary files.
 */
public final class SettingsSchema {

    private final List<Entry> entries;
    private final Map<String, Entry> byKey;
    private final String tempPrefix;

    /** One setting's schema information. */
    public record Entry(
            /** A bare TOML key. */
            String key,
            /** The shape of the value, as {@link SettingTypes}. */
            SettingType type,
            /** The default, in the form NeoForge would write. */
            Object defaultValue,
            /** An entry's own doc lines, put ahead of {@link SettingType#commentLines} in the comment. */
            List<String> description,
            /** The language key of the setting's label. */
            String labelKey) {

        public Entry {
            Objects.requireNonNull(key, "key");
            // Only ASCII letters, digits, underscore and dash are allowed, so the key never needs
            // quoting in TOML; empty and dotted keys are refused.
            if (!key.matches("[A-Za-z0-9_-]+")) throw new IllegalArgumentException("Not a bare TOML key: \"" + key + "\"");
            Objects.requireNonNull(type, key);
            Objects.requireNonNull(defaultValue, key);
            // List.copyOf refuses null lines and keeps later changes by the caller out.
            description = List.copyOf(description);
            // Descriptions become file comments, so control characters and lone surrogates are refused.
            for (String line : description) if (!commentSafe(line)) throw new IllegalArgumentException("Description of " + key + " has a control character");
            Objects.requireNonNull(labelKey, key);
            // Checked last, once type and default are known to be non-null, so the type can be
            // asked about the default.
            if (!type.validDefault(defaultValue)) throw new IllegalArgumentException(
                    "Default of " + key + " is not valid, or not in the form NeoForge would write: " + defaultValue);
        }

        /**
         * Whether {@code line} holds no control character other than tab and newline, no DEL,
         * and no lone surrogate.
         */
        private static boolean commentSafe(String line) {
            for (int i = 0; i < line.length();) {
                // codePointAt returns a lone surrogate as its own value in 0xD800 ~ 0xDFFF. A
                // valid pair combines into a code point above 0xFFFF and passes.
                int c = line.codePointAt(i);
                if (c != 0x9 && c != 0xA && (c <= 0x1F || c == 0x7F || (c >= 0xD800 && c <= 0xDFFF))) return false;
                // Steps over two chars for a surrogate pair and one otherwise.
                i += Character.charCount(c);
            }
            return true;
        }

        /** The file comment: the doc lines and the type's summary. */
        public String comment() {
            ArrayList<String> lines = new ArrayList<>(description);
            lines.addAll(type.commentLines(defaultValue));
            // Returns null rather than an empty string when there are no lines.
            return lines.isEmpty() ? null : String.join("\n", lines);
        }

        /** Whether {@code stored} is a valid stored value for this setting. */
        public boolean valid(Object stored) {
            return type.valid(stored);
        }

        /** The value an invalid {@code stored} is corrected to. */
        public Object corrected(Object stored) {
            return type.corrected(stored, defaultValue);
        }

        /** Stored value to runtime value. */
        public Object read(Object stored) {
            return type.read(stored);
        }
    }

    private SettingsSchema(List<Entry> entries, String tempPrefix) {
        // Copied so entries the Builder adds after build() do not reach this schema.
        this.entries = List.copyOf(entries);
        this.tempPrefix = tempPrefix;
        LinkedHashMap<String, Entry> map = new LinkedHashMap<>();
        // put returns the earlier entry for a repeated key, which is how duplicates are caught.
        // LinkedHashMap keeps declaration order.
        for (Entry entry : this.entries)
            if (map.put(entry.key(), entry) != null) throw new IllegalArgumentException("Duplicate key " + entry.key());
        this.byKey = map;
    }

    public static Builder builder(String labelPrefix, String tempPrefix) {
        return new Builder(labelPrefix, tempPrefix);
    }

    /**
     * The returned list is unmodifiable.
     */
    public List<Entry> entries() {
        return entries;
    }

    /** The entry under {@code key}, throwing when there is none. */
    public Entry get(String key) {
        Entry entry = byKey.get(key);
        // Callers unsure whether a key exists should check has first.
        if (entry == null) throw new IllegalArgumentException("Unknown setting " + key);
        return entry;
    }

    public boolean has(String key) {
        return byKey.containsKey(key);
    }

    /** The declared defaults, in declaration order. */
    public Map<String, Object> defaults() {
        // A new mutable map is built on each call, so callers may change it.
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        for (Entry entry : entries) values.put(entry.key(), entry.defaultValue());
        return values;
    }

    /** The prefix of the temporary files. */
    public String tempPrefix() {
        return tempPrefix;
    }

    /** See {@link #builder(String, String)}. */
    public static final class Builder {
        private final String labelPrefix;
        private final String tempPrefix;
        private final List<Entry> entries = new ArrayList<>();

        private Builder(String labelPrefix, String tempPrefix) {
            this.labelPrefix = Objects.requireNonNull(labelPrefix, "labelPrefix");
            this.tempPrefix = Objects.requireNonNull(tempPrefix, "tempPrefix");
        }

        /**
         * Declares one setting. A {@code null} label key becomes the builder's label prefix
         * followed by the setting key.
         */
        public Builder add(String key, SettingType type, Object defaultValue, String labelKey, String... description) {
            // List.of refuses null description lines. A null labelKey with prefix "demo.option."
            // and key "speed" gives "demo.option.speed".
            entries.add(new Entry(key, type, defaultValue, List.of(description),
                    labelKey != null ? labelKey : labelPrefix + key));
            return this;
        }

        public SettingsSchema build() {
            // build may be called more than once; each schema copies the entries added so far.
            return new SettingsSchema(entries, tempPrefix);
        }
    }
}
