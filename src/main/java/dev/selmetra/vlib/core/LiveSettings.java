package dev.selmetra.vlib.core;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * One settings file kept live: a {@link TomlSettings} that is polled for edits on disk and written from code.
 *
 * <p>An edit is applied once the file has stayed the same for the settle time, so a half-saved file is not read. A file
 * that will not parse keeps the previous values and is left where it is; {@link #problem()} says why. Values are
 * published as an immutable snapshot, so {@link #get} may be called from any thread.
 */
public final class LiveSettings {

    /** What one {@link #poll()} found. */
    public enum Poll {
        /** The file is as last read or written, or its edit changed no value. */
        UNCHANGED,
        /** The file changed and is waiting out the settle time. */
        SETTLING,
        /** An edit was read and changed the values. */
        APPLIED,
        /** The file could not be read or parsed; the previous values stay. */
        REJECTED
    }

    /** Whether {@link #write} wrote the file, and if not, why. */
    public record WriteResult(boolean written, String reason) {}

    private final TomlSettings settings;
    private final Path file;
    private final LongSupplier clockMillis;
    private final long settleMillis;
    private volatile Map<String, Object> values;
    private String problem;
    /** The bytes last read or written, so our own writes are not taken for edits. */
    private byte[] known;
    /** An edit waiting out the settle time, and when it was first seen. */
    private byte[] pending;
    private long pendingSince;
    /** The last edit that was rejected, reported once. */
    private byte[] rejected;
    private boolean unreadable;
    private boolean closed;

    private LiveSettings(TomlSettings settings, Path file, LongSupplier clockMillis, long settleMillis, String problem) {
        this.settings = settings;
        this.file = file;
        this.clockMillis = clockMillis;
        this.settleMillis = settleMillis;
        this.problem = problem;
        this.known = settings.onDisk();
        this.values = snapshot();
    }

    /**
     * Opens {@code file}, first copying {@code defaults} in its place when the file is missing and a defaults file
     * exists ({@code defaults} may be {@code null}), then loading it as {@link TomlSettings#load} does.
     */
    public static LiveSettings open(SettingsSchema schema, Path file, Path defaults, String stamp, LongSupplier clockMillis, long settleMillis) {
        String copyProblem = null;
        if (defaults != null && Files.notExists(file) && Files.isRegularFile(defaults)) {
            try {
                Files.createDirectories(file.toAbsolutePath().getParent());
                Files.copy(defaults, file);
            } catch (IOException | RuntimeException problem) {
                copyProblem = "could not copy " + defaults + " to " + file + " (" + problem + ")";
            }
        }
        TomlSettings settings = TomlSettings.load(schema, file, stamp);
        return new LiveSettings(settings, file, clockMillis, settleMillis, settings.problem() != null ? settings.problem() : copyProblem);
    }

    /** What opening the file did. */
    public TomlSettings.Outcome startOutcome() {
        return settings.outcome();
    }

    /** The last diagnostic, or {@code null}. */
    public synchronized String problem() {
        return problem;
    }

    public Path file() {
        return file;
    }

    /** The runtime value of {@code key}. */
    public Object get(String key) {
        Object value = values.get(key);
        if (value == null) {
            // Only an unknown key has no value; the schema refuses it.
            settings.schema().get(key);
        }
        return value;
    }

    /** Checks the file for an edit and applies it once it has settled. */
    public synchronized Poll poll() {
        if (closed) {
            return Poll.UNCHANGED;
        }
        byte[] now;
        try {
            now = Files.readAllBytes(file);
        } catch (IOException | RuntimeException failure) {
            pending = null;
            // Reported once, until the file can be read again.
            if (unreadable) {
                return Poll.UNCHANGED;
            }
            unreadable = true;
            problem = "could not read " + file + " (" + failure + "); keeping the current values";
            return Poll.REJECTED;
        }
        unreadable = false;
        if (Arrays.equals(now, known) || Arrays.equals(now, rejected)) {
            pending = null;
            return Poll.UNCHANGED;
        }
        long time = clockMillis.getAsLong();
        if (!Arrays.equals(now, pending)) {
            pending = now;
            pendingSince = time;
            return Poll.SETTLING;
        }
        if (time - pendingSince < settleMillis) {
            return Poll.SETTLING;
        }
        pending = null;
        return apply(now);
    }

    private Poll apply(byte[] bytes) {
        SettingsSchema schema = settings.schema();
        TomlReader.Document document;
        try {
            document = TomlReader.read(TomlSettings.decode(bytes));
        } catch (CharacterCodingException | TomlReader.ParseException failure) {
            rejected = bytes;
            problem = file + " is not valid TOML (" + failure + "); keeping the previous values";
            return Poll.REJECTED;
        }
        Map<String, Object> correct = new LinkedHashMap<>();
        boolean changed = TomlSettings.correct(schema, document, correct);
        correct.forEach(settings::set);
        known = bytes;
        rejected = null;
        problem = null;
        // A corrected plain file is rewritten, as load does; one holding more is left for the next save.
        if (changed && !TomlSettings.beyondPlainSettings(document.values()) && settings.save()) {
            known = settings.onDisk();
        }
        Map<String, Object> before = values;
        values = snapshot();
        return values.equals(before) ? Poll.UNCHANGED : Poll.APPLIED;
    }

    /**
     * Writes {@code changes} to the file now: every value is checked first and nothing is changed unless all pass, and
     * a failed save restores the previous values.
     */
    public synchronized WriteResult write(Map<String, ?> changes) {
        if (closed) {
            return new WriteResult(false, file + " is closed; not writing");
        }
        if (!settings.saving()) {
            return new WriteResult(false, file + " is not being saved this session" + (problem != null ? " (" + problem + ")" : ""));
        }
        SettingsSchema schema = settings.schema();
        for (Map.Entry<String, ?> change : changes.entrySet()) {
            if (change.getKey() == null || !schema.has(change.getKey())) {
                return new WriteResult(false, file + ": unknown setting " + change.getKey());
            }
            Object value = change.getValue() instanceof Enum<?> constant ? constant.name() : change.getValue();
            if (value == null || !schema.get(change.getKey()).type().validDefault(value)) {
                return new WriteResult(false, file + ": " + change.getKey() + " cannot be " + value);
            }
        }
        if (changes.isEmpty()) {
            return new WriteResult(true, null);
        }
        Map<String, Object> before = settings.stored();
        changes.forEach(settings::set);
        if (!settings.save()) {
            before.forEach(settings::set);
            problem = settings.problem();
            return new WriteResult(false, problem);
        }
        known = settings.onDisk();
        pending = null;
        values = snapshot();
        return new WriteResult(true, null);
    }

    /** Stops polling and writing; the values stay readable. */
    public synchronized void close() {
        closed = true;
    }

    private Map<String, Object> snapshot() {
        Map<String, Object> read = new LinkedHashMap<>();
        for (SettingsSchema.Entry entry : settings.schema().entries()) {
            read.put(entry.key(), settings.get(entry.key()));
        }
        return Map.copyOf(read);
    }
}
