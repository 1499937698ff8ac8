package dev.selmetra.common.settings;

/**
 * How the settings screen is reached. From this alone the screen decides what it shows and which
 * slider may be dragged.
 */
public enum Context {
    /** The title screen. Server values start from the defaults; nothing is received. */
    TITLE,
    /** The host's single-player screen. Server values are theirs and may be edited. */
    HOST,
    /** A world on another server. Server rows show what the server reported and change nothing. */
    REMOTE;

    /** Whether {@code row} may be dragged. Server rows may be edited only by the host. */
    public boolean editable(SettingsRow row) {
        // Client rows are editable on every screen. Server rows on a remote screen never are, even
        // after the server's values arrive.
        return !row.server() || this == HOST;
    }

    /**
     * Whether the server rows are on screen. A remote screen shows them only once the server's
     * values have actually arrived.
     */
    public boolean showsServer(boolean received) {
        // Title and host screens always have server values, from the defaults or the world.
        return this != REMOTE || received;
    }
}
