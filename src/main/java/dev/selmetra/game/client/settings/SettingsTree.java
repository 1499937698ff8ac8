package dev.selmetra.game.client.settings;

import com.mojang.logging.LogUtils;

import dev.selmetra.common.SelmetraSettings;
import dev.selmetra.common.settings.Context;
import dev.selmetra.common.settings.Edits;
import dev.selmetra.common.settings.SaveResult;
import dev.selmetra.common.settings.ServerSettings;
import dev.selmetra.common.settings.SettingsSession;
import dev.selmetra.game.SelmetraPlatform;
import dev.selmetra.game.client.SelmetraClient;
import dev.selmetra.game.client.SelmetraClientPlatform;
import dev.selmetra.vlib.client.VClient;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.slf4j.Logger;

/**
 * Runs the settings screens' sessions: one {@link SettingsSession} at a
 * time, begun by the main {@link SettingsScreen} from the client settings
 * and, in a world, the server settings - the integrated server's own when
 * hosting, the last received ones on a remote server. Screens edit only
 * through {@link #set}. The session ends when its screens are left, the
 * client disconnects or the game stops, and the saves the closed session
 * returns are then written.
 */
public final class SettingsTree {

    private static final Logger LOG = LogUtils.getLogger();

    /** The open session; null outside a session. */
    private static SettingsSession session;
    /** The main screen that began it. */
    private static SettingsScreen owner;
    /** The server settings last shown in a remote session. */
    private static ServerSettings shown;

    private SettingsTree() {}

    /**
     * A screen of the settings tree: the session stays open while one
     * belonging to its owner is shown.
     */
    abstract static class TreeScreen extends SettingsWidgets.Backdrop {

        TreeScreen(class_2561 title) {
            super(title);
        }

        /** The main screen the session belongs to - itself for the main screen. */
        abstract SettingsScreen main();

        /** New server settings arrived: rebuilds the screen. */
        void serverSettingsChanged() {
            method_41843();
        }
    }

    /** Registers the settings screen and the hooks that end its session. */
    public static void wire() {
        VClient.configScreen(SettingsScreen::new);
        VClient.clientTick(VClient.Phase.END, SettingsTree::tick);
        VClient.disconnect(() -> finish(SettingsSession.Exit.DISCONNECT));
        SelmetraClientPlatform.get().beforeStopping(() -> finish(SettingsSession.Exit.GAME_CLOSING));
    }

    private static SettingsSession session() {
        // A session closed elsewhere counts as no session, so every check here treats it as ended.
        return session != null && session.open() ? session : null;
    }

    /** Begins a new session for {@code screen}, ending any open one. */
    static SettingsSession begin(SettingsScreen screen) {
        // The previous session's saves are written before the new session replaces it.
        if (session() != null) finish(SettingsSession.Exit.LEFT_SCREEN);
        var minecraft = class_310.method_1551();
        var client = new LinkedHashMap<String, Object>();
        for (var entry : SelmetraSettings.CLIENT.entries()) {
            client.put(entry.key(), SelmetraClientPlatform.get().clientValue(entry.key()));
        }
        Map<String, Object> server = null;
        shown = null;
        Context context;
        // Outside a world there are only client settings, and server stays null.
        if (minecraft.field_1687 == null) {
            context = Context.TITLE;
        } else if (minecraft.method_1576() != null) {
            // Hosting: the integrated server's own settings.
            context = Context.HOST;
            var host = new LinkedHashMap<String, Object>();
            for (var entry : SelmetraSettings.SERVER.entries()) {
                host.put(entry.key(), SelmetraPlatform.get().serverValue(entry.key()));
            }
            server = host;
        } else {
            context = Context.REMOTE;
            shown = SelmetraClient.serverSettings();
            // A remote server's settings may not have arrived yet. The session then has no server
            // values until tick passes them in through received.
            if (shown != null) server = shown.values();
        }
        session = new SettingsSession(new Edits(context, client, server));
        owner = screen;
        return session;
    }

    /**
     * Applies an edit if {@code of} is the open session: {@code true} when
     * applied. A client setting's edit is previewed at once.
     */
    static boolean set(SettingsSession of, String key, Object value) {
        // An identity check, so a screen holding an older session can't edit the current one.
        if (of == session() && of.edits().set(key, value)) {
            if (SelmetraSettings.CLIENT.has(key)) {
                // Only client keys are previewed. Server edits take effect only when saved on
                // close.
                SelmetraClient.preview(of.previewLook());
            }
            return true;
        }
        return false;
    }

    /** Ends the session when its owner closes. No-op for any other screen. */
    static void done(SettingsScreen screen) {
        if (screen == owner) finish(SettingsSession.Exit.DONE);
    }

    private static void tick() {
        if (session() == null) return;
        var minecraft = class_310.method_1551();
        // Any screen outside the tree, or a tree screen belonging to another main screen, ends the
        // session on the next tick.
        if (!(minecraft.field_1755 instanceof TreeScreen current)
                || current.main() != owner) {
            finish(SettingsSession.Exit.LEFT_SCREEN);
            return;
        }
        // In a remote session, new settings from the server rebuild the shown screen.
        if (session.edits().context() != Context.REMOTE) return;
        var next = SelmetraClient.serverSettings();
        // Settings equal to the last ones shown don't rebuild the screen.
        if (next != null && !next.equals(shown)) {
            shown = next;
            session.edits().received(next);
            current.serverSettingsChanged();
        }
    }

    private static void finish(SettingsSession.Exit exit) {
        if (session() == null) return;
        var saves = session.close(exit);
        // The fields are cleared before saving, so a save that calls back into the tree sees no
        // open session.
        session = null;
        owner = null;
        shown = null;
        // A failed save is reported rather than thrown out of a tick or a screen close.
        if (!saves.client().isEmpty()) {
            SaveResult result;
            try {
                result = SelmetraClientPlatform.get().saveClient(saves.client());
            } catch (RuntimeException e) {
                result = SaveResult.failed(e.toString());
            }
            if (!result.saved()) failed("client", result.reason());
        }
        // The preview is cleared even when the client save failed.
        SelmetraClient.preview(null);
        if (!saves.server().isEmpty()) saveServer(saves.server());
    }

    /*
     * The server's changes are saved through the integrated server; a
     * failure is reported on the client thread.
     */
    private static void saveServer(Map<String, Object> changes) {
        var minecraft = class_310.method_1551();
        var server = minecraft.method_1576();
        // With no integrated server, for example when the world has already closed, the server
        // changes are reported as not saved.
        if (server == null) {
            failed("server", "the world closed before the changes were saved");
            return;
        }
        try {
            SelmetraPlatform.saveServer(server, changes).whenComplete((result, error) ->
                    minecraft.execute(() -> {
                if (error != null) {
                    failed("server", error.toString());
                } else if (!result.saved()) {
                    failed("server", result.reason());
                }
            }));
        } catch (RuntimeException e) {
            // Catches a failure thrown before any future is returned.
            failed("server", e.toString());
        }
    }

    private static void failed(String file, String reason) {
        LOG.warn("Selmetra couldn't save the settings screen's changes to the {} settings: {}",
                file, reason);
        SettingsWidgets.saveFailed();
    }
}
