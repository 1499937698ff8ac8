package dev.selmetra.common.settings;

import dev.selmetra.common.ClientLook;
import dev.selmetra.common.SelmetraSettings;
import dev.selmetra.vlib.core.SettingType;
import dev.selmetra.vlib.core.SettingTypes;
import dev.selmetra.vlib.core.SettingsSchema;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * What the player has done on the screen, before any of it is written anywhere.
 *
 * <p>This is the settings screen's state and behaviour, and it has nothing in it that needs a
 * game: no widget, no file, no packet.</p>
 *
 * <p>The two groups stay apart to the end: client values and server values each keep their own
 * start and their own changes.</p>
 */
public final class Edits {
    private final Context context;
    private final Map<String, Object> clientStart;
    private final Map<String, Object> client;
    private Map<String, Object> serverStart;
    private Map<String, Object> server;

    /**
     * @param clientValues every client setting, by key
     * @param serverValues the server's reported values for a remote screen, or the world's own for a
     *                     host screen; ignored on a title screen
     */
    public Edits(Context context, Map<String, Object> clientValues, Map<String, Object> serverValues) {
        this.context = Objects.requireNonNull(context, "context");
        // Only schema keys are kept: extra keys are dropped, and a missing one throws. The start
        // map is unmodifiable, and the live map is a separate copy of it.
        clientStart = complete(SelmetraSettings.CLIENT.entries().stream()
                .map(SettingsSchema.Entry::key).toList(), clientValues);
        client = new LinkedHashMap<>(clientStart);

        // A title screen starts its server values from the defaults.
        if (context == Context.TITLE) serverValues = defaults();
        // A host screen must be handed the world it is editing.
        else if (context == Context.HOST && serverValues == null) {
            throw new IllegalArgumentException("A host always has its server's values");
        }
        // A remote screen constructed with null keeps server null until received() is called, so
        // hasServer() stays false until then.
        if (serverValues != null) serverValues(serverValues);
    }

    private static Map<String, Object> defaults() {
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        for (var entry : SelmetraSettings.SERVER.entries()) {
            values.put(entry.key(), SelmetraSettings.defaultValue(SelmetraSettings.SERVER, entry.key()));
        }
        return values;
    }

    private void serverValues(Map<String, Object> values) {
        serverStart = complete(SelmetraSettings.SERVER.entries().stream()
                .map(SettingsSchema.Entry::key).toList(), values);
        server = new LinkedHashMap<>(serverStart);
    }

    /**
     * A server answered: this is what it says the values are. It replaces the screen's whole notion
     * of what the server holds. A title or host screen never hears from a server.
     */
    public void received(ServerSettings settings) {
        // Both the start and the live map are replaced, so server changes are measured against the
        // latest report.
        if (context == Context.REMOTE) serverValues(settings.values());
    }

    private static Map<String, Object> complete(List<String> keys, Map<String, Object> values) {
        LinkedHashMap<String, Object> copy = new LinkedHashMap<>();
        for (String key : keys) {
            Object value = values.get(key);
            // Nothing is defaulted here: a key with no value, or a null value, fails the whole
            // construction.
            if (value == null) throw new IllegalArgumentException("No value for " + key);
            // Never alias the caller: a toggled list must not move what the caller kept.
            copy.put(key, value instanceof List<?> list ? List.copyOf(list) : value);
        }
        return Collections.unmodifiableMap(copy);
    }

    public Context context() {
        return context;
    }

    /** Whether server settings exist here at all. */
    public boolean hasServer() {
        return server != null;
    }

    /** Whether the server rows are on screen. */
    public boolean showsServer() {
        return context.showsServer(hasServer());
    }

    /**
     * An unknown key throws from SettingsRow.of. A server key with no server values throws too.
     */
    public Object get(String key) {
        SettingsRow row = SettingsRow.of(key);
        if (!row.server()) return client.get(key);
        if (server == null) throw new IllegalStateException("No server settings here");
        return server.get(key);
    }

    /**
     * Change one value. Returns whether it took.
     *
     * <p>A slider that still thinks it moved must not be able to move the setting, and neither may a
     * value the screen could never send: a number outside its range, an unknown mode. There is ONE
     * rule for whether a value is allowed, and it is the schema's own.</p>
     */
    public boolean set(String key, Object value) {
        SettingsRow row = SettingsRow.of(key);
        // Refusal is silent in every case: the caller sees false and the stored value is
        // unchanged.
        if (!context.editable(row)) return false;
        if (row.server() && server == null) return false;
        if (value == null) return false;

        SettingType type =
                (row.server() ? SelmetraSettings.SERVER : SelmetraSettings.CLIENT).get(key).type();
        Object stored;
        try {
            // Enums are stored by name, so the maps only ever hold the schema's text form.
            stored = value instanceof Enum<?> choice ? choice.name()
                    : value instanceof List<?> list ? List.copyOf(list) : value;
            if (!type.validDefault(stored)) return false;
            if (type instanceof SettingTypes.ListOf bounds) {
                int size = ((List<?>) stored).size();
                // This is the value before this change, so shrinking is measured against what is
                // stored now.
                int now = ((List<?>) get(key)).size();
                // Under the cap must pass. A list already over the cap may only get SMALLER.
                if (size < bounds.minSize() || size > bounds.maxSize() && size >= now) return false;
            }
        } catch (RuntimeException caught) {
            // A type's check may throw, and one failing here must not take the screen down with it.
            return false;
        }
        (row.server() ? server : client).put(key, stored);
        return true;
    }

    /** The client settings that changed. */
    public Map<String, Object> clientChanges() {
        return changes(clientStart, client);
    }

    /** The server settings that changed, or nothing when there are no server settings here. */
    public Map<String, Object> serverChanges() {
        return server == null ? Map.of() : changes(serverStart, server);
    }

    private static Map<String, Object> changes(Map<String, Object> start, Map<String, Object> now) {
        LinkedHashMap<String, Object> changed = new LinkedHashMap<>();
        for (var entry : now.entrySet()) {
            // Values are compared with equals, so a value set back to its start is not a change.
            // Lists are compared element by element.
            if (!Objects.equals(entry.getValue(), start.get(entry.getKey()))) {
                changed.put(entry.getKey(), entry.getValue());
            }
        }
        return Collections.unmodifiableMap(changed);
    }

    /**
     * What the rendering classes read while this screen is open. It is built from the edits, not the
     * saved values, so moving a slider moves the trail before anything is saved.
     */
    public ClientLook look() {
        // Only the client edits feed the look; server values play no part in it.
        return SelmetraSettings.look(client::get);
    }
}
