package dev.selmetra.common.settings;

import dev.selmetra.common.ClientLook;

import java.util.Map;
import java.util.Objects;

/**
 * The settings screen's whole life, from the first slider the player touched to the screen closing.
 *
 * <p>The session is closed with an {@link Exit}. A world can be left in several ways, and only a
 * finished screen returns server values; every exit returns the client values.</p>
 */
public final class SettingsSession {
    /** How the screen was closed. Decides which values are saved. */
    public enum Exit {
        /** The player finished the screen. Client values and server values. */
        DONE,
        /** The world disconnected under the screen. Client values only. */
        DISCONNECT,
        /** The screen is merely no longer open. Server settings are not touched. */
        LEFT_SCREEN,
        /** The game is closing. Client values only. */
        GAME_CLOSING
    }

    /** Client changes first, server changes second. */
    public record Saves(Map<String, Object> client, Map<String, Object> server) {
        public static final Saves NONE = new Saves(Map.of(), Map.of());

        public boolean isEmpty() {
            return client.isEmpty() && server.isEmpty();
        }
    }

    private final Edits edits;
    /**
     * Open starts true and flips exactly once, in close().
     */
    private boolean open = true;

    public SettingsSession(Edits edits) {
        this.edits = Objects.requireNonNull(edits, "edits");
    }

    public Edits edits() {
        return edits;
    }

    /** Whether the session has not been closed yet. */
    public boolean open() {
        return open;
    }

    /**
     * The look to render and to preview, derived from the edits rather than from the saves so a
     * slider moves the trail before anything is written.
     */
    public ClientLook previewLook() {
        return edits.look();
    }

    /**
     * Close the session and return what to save. Server changes are returned only for
     * {@link Exit#DONE}; a session already closed returns {@link Saves#NONE}.
     */
    public Saves close(Exit exit) {
        Objects.requireNonNull(exit, "exit");
        // Changes are handed out at most once. After a DISCONNECT, a later DONE gets nothing,
        // server changes included.
        if (!open) return Saves.NONE;
        open = false;
        // Client changes are returned for every exit, LEFT_SCREEN included. Only DONE adds the
        // server changes.
        return new Saves(edits.clientChanges(), exit == Exit.DONE ? edits.serverChanges() : Map.of());
    }
}
