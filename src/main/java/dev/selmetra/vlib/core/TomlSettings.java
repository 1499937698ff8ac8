package dev.selmetra.vlib.core;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A small settings file: one value per line under its comment, read with {@link TomlReader} and written with the comments.
 *
 * <p>{@code load(file, stamp)} creates a missing file from the schema's defaults; a file that reads but does not match the
 * schema is corrected in place; a file that will not parse is renamed to a stamped name rather than overwritten. When a
 * file cannot be read, copied or renamed, defaults are used for the session and nothing is saved.
 *
 * <p>A file holding more than plain settings (dates or times, or nested tables) is copied to a stamped name before it is
 * corrected. Every diagnostic is kept behind {@link #problem()}; this type logs nothing itself.
 */
public final class TomlSettings {

    /** What {@code load} did. */
    public enum Outcome {
        /** No file existed: one was written from the defaults. */
        CREATED,
        /** The file matched the schema, so it was left alone. */
        LOADED,
        /** The file was corrected in place. */
        CORRECTED,
        /** A file holding more than plain settings was corrected in place, and the original was kept as a stamped copy. */
        CORRECTED_KEPT,
        /** A file holding more than plain settings needed correcting but its original could not be copied, so nothing is saved this session. */
        CORRECTED_UNSAVED,
        /** The file was not valid TOML: it was renamed to a stamped name and defaults were written. */
        SET_ASIDE,
        /** The file was not valid TOML and could not be renamed, so defaults were used for this session and nothing on disk changed. */
        SET_ASIDE_FAILED,
        /** The file existed but could not be read, so defaults were used for this session without touching it. */
        READ_FAILED,
        /** No file is managed at all. */
        IN_MEMORY
    }

    private final SettingsSchema schema;
    private final Path file;
    private final Map<String, Object> stored;
    private final Outcome outcome;
    private final Path setAside;
    private final boolean saving;
    private String problem;
    private byte[] onDisk;

    private TomlSettings(SettingsSchema schema, Path file, Map<String, Object> stored, Outcome outcome, Path setAside, boolean saving, String problem) {
        this.schema = schema;
        this.file = file;
        this.stored = stored;
        this.outcome = outcome;
        this.setAside = setAside;
        this.saving = saving;
        this.problem = problem;
    }

    /** Settings with no file: the schema's defaults, never saved. */
    public static TomlSettings inMemory(SettingsSchema schema) {
        return new TomlSettings(schema, null, schema.defaults(), Outcome.IN_MEMORY, null, false, null);
    }

    /**
     * Loads {@code file}, creating a missing one from the defaults, correcting one that does not match the schema, or
     * setting aside one that is not TOML. {@code stamp} is appended to the names of the side files; a side file that
     * already exists is never overwritten.
     */
    public static TomlSettings load(SettingsSchema schema, Path file, String stamp) {
        byte[] bytes;
        try {
            // The file is read once; these same bytes are what gets parsed, copied aside before a
            // correction, or kept as onDisk when nothing changes.
            bytes = Files.readAllBytes(file);
        } catch (NoSuchFileException missing) {
            TomlSettings created = new TomlSettings(schema, file, schema.defaults(), Outcome.CREATED, null, true, null);
            created.save();
            return created;
        } catch (IOException | RuntimeException problem) {
            return new TomlSettings(schema, file, schema.defaults(), Outcome.READ_FAILED, null, false, "could not read " + file + " (" + problem + "); using defaults and not saving this session");
        }

        TomlReader.Document document;
        try {
            // Bytes that are not valid UTF-8 count as a parse failure, so the file is set aside
            // rather than corrected from garbled text.
            document = TomlReader.read(decode(bytes));
        } catch (CharacterCodingException | TomlReader.ParseException problem) {
            return setAside(schema, file, stamp, problem.toString());
        }

        Map<String, Object> correct = new LinkedHashMap<>();
        boolean changed = correct(schema, document, correct);
        // The copy is made only when the file will be rewritten and holds shapes the writer cannot
        // reproduce. A plain file is rewritten with no copy, and an unchanged file is not
        // rewritten at all.
        if (changed && beyondPlainSettings(document.values())) {
            Path kept = file.resolveSibling(file.getFileName() + ".before-correction-" + stamp);
            try {
                // An existing side file is never replaced. Reusing a stamp ends in
                // CORRECTED_UNSAVED and leaves the original untouched.
                if (Files.exists(kept)) {
                    throw new FileAlreadyExistsException(kept.toString());
                }
                Files.write(kept, bytes, StandardOpenOption.CREATE_NEW);
            } catch (IOException | RuntimeException problem) {
                // Saving is off, so the original cannot be overwritten without its copy. The
                // corrected values are still used in memory.
                return new TomlSettings(schema, file, correct, Outcome.CORRECTED_UNSAVED, null, false, file + " needs correcting but its original could not be copied (" + problem + "); not saving this session");
            }
            TomlSettings corrected = new TomlSettings(schema, file, correct, Outcome.CORRECTED_KEPT, kept, true, file + " held more than plain settings; the original is kept as " + kept.getFileName() + " before correcting");
            corrected.save();
            return corrected;
        }

        TomlSettings settings = new TomlSettings(schema, file, correct, changed ? Outcome.CORRECTED : Outcome.LOADED, null, true, null);
        if (changed) {
            settings.save();
        } else {
            // Nothing is written, so the bytes just read stand for what is on disk.
            settings.onDisk = bytes;
        }
        return settings;
    }

    /**
     * Whether {@code value} holds a date or time, or a table inside a table or array: shapes the writer does not reproduce,
     * so a file holding them is backed up before it is corrected. The walk stops at the first such entry.
     */
    static boolean beyondPlainSettings(Object value) {
        if (value instanceof TomlReader.Temporal) {
            return true;
        }
        if (value instanceof Map<?, ?> map) {
            for (Object nested : map.values()) {
                // A map inside the top-level map is a nested table, which counts even if it holds
                // only plain values.
                if (nested instanceof Map || beyondPlainSettings(nested)) {
                    return true;
                }
            }
            return false;
        }
        if (value instanceof List<?> array) {
            for (Object element : array) {
                // An array holding a map is an array of tables.
                if (element instanceof Map || beyondPlainSettings(element)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static TomlSettings setAside(SettingsSchema schema, Path file, String stamp, String problem) {
        Path renamed = file.resolveSibling(file.getFileName() + ".unreadable-" + stamp);
        try {
            // Same rule as the correction copy: when this stamp was already used for a set-aside
            // file, this one stays where it is.
            if (Files.exists(renamed)) {
                throw new FileAlreadyExistsException(renamed.toString());
            }
            Files.move(file, renamed);
        } catch (IOException | RuntimeException failure) {
            // Saving is off so the file that would not parse stays in place.
            return new TomlSettings(schema, file, schema.defaults(), Outcome.SET_ASIDE_FAILED, null, false, file + " is not valid TOML (" + problem + ") and could not be renamed (" + failure + "); using defaults and not saving this session");
        }
        TomlSettings settings = new TomlSettings(schema, file, schema.defaults(), Outcome.SET_ASIDE, renamed, true, file + " was not valid TOML (" + problem + "); kept as " + renamed.getFileName() + " and replaced by defaults");
        settings.save();
        return settings;
    }

    /** The file's bytes as text with a leading byte-order mark removed, or a decoding failure. */
    static String decode(byte[] bytes) throws CharacterCodingException {
        // With REPORT, bad input throws CharacterCodingException instead of being replaced.
        String text = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString();
        // Only one leading U+FEFF is removed; a second one reaches the reader.
        return text.startsWith("\ufeff") ? text.substring(1) : text;
    }

    /**
     * Fills {@code into} with {@code document} corrected against {@code schema}: missing values become the default and
     * invalid ones are corrected by their entry. Returns whether anything differs from the schema: a missing or invalid
     * value, a changed comment, or an unknown key.
     */
    static boolean correct(SettingsSchema schema, TomlReader.Document document, Map<String, Object> into) {
        boolean changed = false;
        for (SettingsSchema.Entry entry : schema.entries()) {
            Object raw = document.values().get(entry.key());
            // A missing key takes the default and forces a rewrite.
            if (raw == null) {
                into.put(entry.key(), entry.defaultValue());
                changed = true;
            } else if (!entry.valid(raw)) {
                into.put(entry.key(), entry.corrected(raw));
                changed = true;
            } else {
                into.put(entry.key(), raw);
            }
            // A differing comment alone forces a rewrite, so the file's comments follow the
            // schema.
            if (!sameComment(document.comments().get(entry.key()), entry.comment())) {
                changed = true;
            }
        }
        // Unknown keys are never copied into the result, so the rewrite drops them; here they only
        // mark the file as changed.
        for (String key : document.values().keySet()) {
            if (!schema.has(key)) {
                changed = true;
            }
        }
        return changed;
    }

    private static boolean sameComment(String read, String current) {
        // Null and blank are the same: no comment in the file matches an entry whose comment is
        // null or only spaces.
        boolean readBlank = read == null || read.isBlank();
        boolean currentBlank = current == null || current.isBlank();
        if (readBlank || currentBlank) {
            return readBlank == currentBlank;
        }
        // Line endings are ignored, so "a\r\nb" equals "a\nb".
        return read.replace("\r\n", "\n").equals(current.replace("\r\n", "\n"));
    }

    /** The current value of {@code key}: what {@link #set} stored, what was loaded, or the default, read through its entry. */
    public Object get(String key) {
        return schema.get(key).read(stored.get(key));
    }

    /** Sets {@code key} to {@code value} in memory; an enum is stored by name and a list as an unmodifiable copy. */
    public void set(String key, Object value) {
        // The lookup runs first, so whatever it does for an unknown key happens before anything is
        // stored.
        schema.get(key);
        Objects.requireNonNull(value, key);
        // An enum is stored as its name, so it is written as a string. List.copyOf means later
        // changes to the caller's list are not seen, and it rejects null elements.
        stored.put(key, value instanceof Enum<?> constant ? constant.name() : value instanceof List<?> array ? List.copyOf(array) : value);
    }

    /**
     * Writes the file now, with the comments, and returns whether it did. A failed write is kept in {@link #problem()}.
     */
    public boolean save() {
        // In-memory settings and every outcome that disables saving never write.
        if (!saving) {
            return false;
        }
        try {
            // The system line separator is used, and onDisk keeps exactly the bytes written.
            byte[] text = text(System.lineSeparator()).getBytes(StandardCharsets.UTF_8);
            AtomicFiles.writeNow(file, text, schema.tempPrefix());
            onDisk = text;
            return true;
        } catch (IOException | RuntimeException problem) {
            // This replaces any message from load.
            this.problem = "could not save " + file + " (" + problem + ")";
            return false;
        }
    }

    Map<String, Object> stored() {
        // A copy, so callers cannot change the stored values.
        return new LinkedHashMap<>(stored);
    }

    byte[] onDisk() {
        return onDisk == null ? null : onDisk.clone();
    }

    public SettingsSchema schema() {
        return schema;
    }

    public Outcome outcome() {
        return outcome;
    }

    public boolean saving() {
        return saving;
    }

    /** Where a file was set aside or copied to before correcting, or {@code null}. */
    public Path setAside() {
        return setAside;
    }

    /** What {@code load} reported, or the last thing {@link #save} could not do, or {@code null}. Diagnostics live only here. */
    public String problem() {
        return problem;
    }

    /** The file contents, each comment line before its key, with {@code newline} ending every line. */
    public String text(String newline) {
        return text(schema, stored, newline);
    }

    static String text(SettingsSchema schema, Map<String, Object> values, String newline) {
        StringBuilder out = new StringBuilder();
        for (SettingsSchema.Entry entry : schema.entries()) {
            if (entry.comment() != null) {
                // The -1 limit keeps trailing empty lines: "a\n" becomes "#a" and "#". No space is
                // added after '#'.
                for (String line : entry.comment().split("\n", -1)) {
                    out.append('#').append(line).append(newline);
                }
            }
            out.append(entry.key()).append(" = ");
            // A missing value reaches value as null and throws; save catches that and records it.
            value(values.get(entry.key()), out);
            out.append(newline);
        }
        return out.toString();
    }

    private static void value(Object value, StringBuilder out) {
        if (value instanceof List<?> list) {
            out.append('[');
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    out.append(", ");
                }
                value(list.get(i), out);
            }
            out.append(']');
        } else if (value instanceof String string) {
            out.append('"');
            string.codePoints().forEach(c -> {
                switch (c) {
                    case '\\' -> out.append("\\\\");
                    case '"' -> out.append("\\\"");
                    case '\b' -> out.append("\\b");
                    case '\t' -> out.append("\\t");
                    case '\n' -> out.append("\\n");
                    case '\f' -> out.append("\\f");
                    case '\r' -> out.append("\\r");
                    default -> {
                        if (c < 0x20 || c == 0x7F) {
                            out.append(String.format("\\u%04X", c));
                        } else {
                            out.appendCodePoint(c);
                        }
                    }
                }
            });
            out.append('"');
        } else if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            // NaN and the infinities use TOML's spellings. Finite values use value.toString(), so
            // 0.1f is written as 0.1 rather than its widened double digits.
            out.append(Double.isNaN(number) ? "nan" : number == Double.POSITIVE_INFINITY ? "+inf" : number == Double.NEGATIVE_INFINITY ? "-inf" : value.toString());
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else {
            // Any other type fails here, and save turns the failure into problem().
            throw new IllegalStateException("Cannot write " + value);
        }
    }
}
