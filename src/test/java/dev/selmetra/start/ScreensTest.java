/*
 * Drives the settings screens of a running game with click, drag, key and type commands, then
 * checks the screen dump, rendered frames, status line and the two TOML files written under the
 * temporary directory, at the screen positions the class comment gives. The later tests check the
 * pieces beneath the screens directly: Edits decides which values a context may change,
 * SettingsSession turns a closed screen into client and server saves, and SurfaceList, SliderGrid
 * and Colours keep lists, slider values and colour channels within their rules.
 */
package dev.selmetra.start;

import static dev.selmetra.start.Start.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.selmetra.common.SelmetraSettings;
import dev.selmetra.common.TrackRules;
import dev.selmetra.common.settings.*;
import dev.selmetra.game.SelmetraPlatform;
import dev.selmetra.vlib.core.SettingsSchema;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.regex.*;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The settings screens and the client file from the start, and the rules under them. On the 480x270 screen: categories
 * at x 50 (headings y 41, 121; Prints 61, 20 apart), rows x 182..462 from y 37 by 25, Done 240,250; colour sliders x 144..336.
 */
class ScreensTest {
    @TempDir Path dir;

    /**
     * Ids minecraft:b0 up to b(n−1), all distinct, used to fill the surface list up to or past its
     * cap of 1024.
     */
    private static List<String> ids(int n) { return IntStream.range(0, n).mapToObj(i -> "minecraft:b" + i).toList(); }

    /**
     * Returns the first alpha in the frame and fails the test if none is printed.
     */
    private static int alpha(String frame) {
        Matcher m = Pattern.compile("alpha (\\d+)").matcher(frame);
        return m.find() ? Integer.parseInt(m.group(1)) : fail(frame);
    }

    /**
     * Both relative to the game directory; the server file sits in the world's serverconfig
     * folder.
     */
    private static final String CLIENT = "config/selmetra-client.toml", SERVER = "saves/world/serverconfig/selmetra-server.toml";

    private String file(String path) throws Exception { return Files.readString(dir.resolve(path)); }

    @Test
    void modMenuOpensTheScreenWhereHeadingsSelectNothingAndOnlyTheHostEditsServerRows() throws Exception {
        try (Start game = new Start(dir)) {
            // The first run creates the client file.
            assertTrue(game.run().contains("selmetra-client.toml (CREATED)"));
            String menu = game.run("menu", "show");
            for (String s : List.of("screen \"Selmetra Settings\" (SettingsScreen)", "0 y=37 \"Client\"", "1 y=57 selected \"Prints\"",
                    "4 y=117 \"Server\"", "7 y=177 \"Surfaces\"", "\"Print Size: 1.00\"", "\"Done\"", "#66000000"))
                assertTrue(menu.contains(s), s + " in " + menu);
            // Clicks on the two headings are each reported as not handled.
            String headings = game.run("click 50 41", "click 50 121");
            assertEquals(2, headings.split("not handled; no change").length - 1, headings);
            assertTrue(game.run("click 50 101").contains("row 3 y=97 selected \"Colours\""));
            // Row 4 is the Server heading, so DOWN from Colours at row 3 lands on Visibility at
            // row 5.
            String host = game.run("key DOWN");
            assertTrue(host.contains("5 y=137 selected \"Visibility\"") && host.contains("\"Mode: Visible\" value=VISIBLE"), host);
            // Reopened from the title screen, outside a world, the server rows show but are
            // inactive.
            String title = game.run("leave", "menu", "click 50 141", "show");
            assertTrue(title.contains("\"Server settings. Change them") && title.contains("\"Mode: Visible\" (inactive)"), title);
            assertFalse(title.contains("#66000000"), "no panel outside a world");
        }
    }

    @Test
    void onAServerItDoesNotHostTheScreenShowsTheReceivedServerRowsReadOnlyAndRebuildsWhenTheyChange() throws Exception {
        try (Start game = new Start(dir)) {
            // Joined as a remote client, the server rows arrive read-only.
            String remote = game.run("leave", "join world remote", "menu", "click 50 161");
            assertTrue(remote.contains("joined a server it doesn't host") && remote.contains("\"Lifetime: 600\" (inactive)"), remote);
            // After this write, a tick, a 1.2 s settle and another tick reload the file, and the
            // screen rebuilds showing 120.
            Files.writeString(dir.resolve(SERVER), file(SERVER).replace("lifetimeSeconds = 600", "lifetimeSeconds = 120"));
            game.run("tick 20");
            Thread.sleep(1200);
            String changed = game.run("tick 20", "show");
            assertTrue(changed.contains("\"Lifetime: 120\" (inactive)"), changed);
        }
    }

    @Test
    void slidersTogglesAndTheCyclerEditWhilePrintsPreviewAndAStaleScreenIsRefused() throws Exception {
        try (Start game = new Start(dir)) {
            int before = alpha(game.run("spawn minecraft:pig 1.5 0.5", "walk 2 0.1 0 30", "look 41.5 -80", "frame"));
            // Clicking the slider's right end sets opacity to its maximum, 1.00.
            assertTrue(game.run("menu", "click 458 70").contains("\"Opacity: 1.00\" value=1.000 focused"));
            assertTrue(game.run("key RIGHT").contains("key RIGHT: not handled; no change"), "an arrow at the end");
            // The slider value is the position along the grid, not the setting: 0.95 on a 0.05 to
            // 1.00 grid sits at 0.90 / 0.95 ≈ 0.947.
            assertTrue(game.run("key LEFT").contains("\"Opacity: 0.95\" value=0.947"));
            assertTrue(game.run("drag 150 70").contains("\"Opacity: 0.05\" value=0.000"));
            // The lowered opacity already changes what is drawn, though nothing is saved yet.
            assertTrue(alpha(game.run("frame")) < before / 4, "previewed before any save");
            assertTrue(game.run("click 300 120").contains("\"Ground Particles: OFF\" value=false"));
            // Visibility's first row cycles the mode from Visible to Tracker Only.
            assertTrue(game.run("click 50 141", "click 300 45").contains("\"Mode: Tracker Only\" value=ITEM"));
            // A colour screen left open under a newer session: its slider's move is refused and it snaps back.
            game.run("click 50 101", "click 300 45", "menu");
            // Only one Red label may appear, so the refused move left no second, changed value in
            // the dump.
            String stale = game.run("key ESCAPE", "click 300 50", "key RIGHT");
            assertTrue(stale.contains("screen \"Animal Colour\" (ColourScreen)") && stale.contains("\"Red: 201\" value=0.788 focused")
                    && stale.contains("key RIGHT: handled; no change") && !stale.replace("Red: 201", "").contains("Red: "), stale);
        }
    }

    @Test
    void theColourScreenClampsItsChannelsAndTintsPrintsAndScent() throws Exception {
        try (Start game = new Start(dir)) {
            game.run("spawn minecraft:pig 1.5 0.5", "walk 2 0.1 0 30", "wear head", "look 41.5 -80", "tick 20");
            String opened = game.run("menu", "click 50 101", "click 300 45");
            // The animal colour opens as red 201 and blue 92.
            assertTrue(opened.contains("\"Red: 201\"") && opened.contains("\"Blue: 92\""), opened);
            // The drag ends at x 420, past the slider's right edge at 336, and clamps to 255.
            assertTrue(game.run("click 330 50", "drag 420 50").contains("\"Red: 255\" value=1.000"), "dragged past the end");
            assertTrue(game.run("key RIGHT").contains("not handled; no change"));
            assertTrue(game.run("click 300 75", "drag 100 75").contains("\"Green: 0\" value=0.000"));
            // The swatch shows the new colour: red 255, green 0 and blue kept at 92, which is hex
            // 5C.
            assertTrue(game.run("show").contains("fill 140,117..340,137 #FFFF005C"), "the swatch");
            assertTrue(game.run("key ESCAPE", "show").contains("fill 445,41..457,53 #FFFF005C"), "the main screen, still open");
            String seen = game.run("key ESCAPE", "tick 20", "frame");
            assertTrue(seen.contains("#FFFF005C \"Pig tracks: fresh"), seen);
            // Lifted 40% towards white, 255,0,92 gives 255, 0 + 0.4 × 255 = 102 and 92 + 0.4 × 163
            // ≈ 157.
            assertTrue(seen.contains("255,102,157"), "the scent, lifted towards white");
            // The file stores the colour as a decimal integer, 0xFF005C being 16711772.
            assertTrue(file(CLIENT).contains("animalColor = " + 0xFF005C));
        }
    }

    @Test
    void theSurfaceEditorAddsATypedIdAndShowsRefusedOnesInRed() throws Exception {
        // One short of the 1024 cap.
        defaults(dir, "surfaces = [\"" + String.join("\", \"", ids(1023)) + "\"]\n");
        try (Start game = new Start(dir)) {
            String shown = game.run("menu", "click 50 181", "click 300 95");
            assertTrue(shown.contains("\"1023 surfaces\"") && shown.contains("button 424,87 38x20 \"Add\" (inactive)"), "empty: Add off");
            // b0 is already listed, so the field turns red and Add goes away.
            String listed = game.run("type minecraft:b0");
            assertTrue(listed.contains("text=\"minecraft:b0\" cursor=12 color=#FF5555") && !listed.contains("\"Add\"\n"), listed);
            String ok = game.run("type x");
            assertTrue(ok.contains("text=\"minecraft:b0x\" cursor=13 focused") && ok.contains("\"Add\"\n"), ok);
            // A character that cannot be in an id turns the field red; deleting it brings Add
            // back.
            assertTrue(game.run("type !").contains("color=#FF5555") && game.run("key BACKSPACE").contains("\"Add\"\n"), "not an id");
            String added = game.run("click 440 95");
            assertTrue(added.contains("\"1024 surfaces\"") && added.contains("text \"minecraft:b0x\"") && added.contains("text=\"\" cursor=0\n"));
            // At 1024 entries any new id is refused.
            String full = game.run("click 300 95", "type minecraft:stone");
            assertTrue(full.contains("color=#FF5555") && !full.contains("\"Add\"\n"), full);
            game.run("key ESCAPE", "tick 1");
            // The added id is saved last in the list.
            assertTrue(file(SERVER).contains("\"minecraft:b1022\", \"minecraft:b0x\"]"));
        }
    }

    @Test
    void doneEscapeAndLeavingSaveOnlyWhatTheyMayAndAFailedSaveIsToldAndLogged() throws Exception {
        try (Start game = new Start(dir)) {
            game.run("tick 1");
            // Done saves both halves: the larger print size to the client file, and the mode
            // change to the server on the next tick.
            String done = game.run("menu", "click 378 45", "click 50 141", "click 300 45", "click 240 250");
            assertTrue(done.contains("screen closed") && file(CLIENT).contains("trackSize = 1.5"), done);
            String hosted = game.run("tick 1");
            assertTrue(hosted.contains("server.toml from the settings screen") && status(hosted).matches(".*settings x1.*\\(mode ITEM, lifetime 600 s.*"), hosted);
            // Setting lifetime at its left end and leaving with Escape also saves the server half.
            assertTrue(status(game.run("menu", "click 50 161", "click 186 45", "key ESCAPE", "tick 1")).contains("lifetime 10 s"), "Esc");
            game.run("menu", "click 458 45", "click 50 141", "click 300 45", "menu");
            assertTrue(file(CLIENT).contains("trackSize = 2.0"), "leaving the screen saves the client half");
            assertTrue(status(game.run("key ESCAPE", "key ESCAPE", "tick 1")).contains("(mode ITEM"), "and drops the server half");
            // The world is left before the tick, so the pending server save finds the server
            // stopped and a toast reports it.
            String failed = game.run("menu", "click 50 141", "click 300 45", "key ESCAPE", "leave", "tick 1");
            assertTrue(failed.endsWith("changes to the server settings: the server has stopped\n[no world] | sent: | client: 0 marks, server settings none, "
                    + "reading false\ntoast \"Selmetra settings could not be saved\"\n"), "told after the tick that heard it: " + failed);
        }
    }

    @Test
    void theClientFileIsSetAsideWhenUnreadableAndAnEditIsClampedAfterItSettles() throws Exception {
        Path file = dir.resolve(CLIENT);
        Files.createDirectories(file.getParent());
        // Not valid TOML, so the game sets the file aside and writes a fresh one.
        Files.writeString(file, "trackSize = = 1\n");
        try (Start game = new Start(dir)) {
            String boot = game.run();
            assertTrue(boot.contains("was not valid TOML") && boot.contains("(SET_ASIDE)"), boot);
            try (var kept = Files.list(file.getParent())) {
                Path aside = kept.filter(p -> p.getFileName().toString().startsWith("selmetra-client.toml.unreadable-")).findFirst().orElseThrow();
                assertEquals("trackSize = = 1\n", Files.readString(aside));
            }
            // The fresh file holds trackSize = 1.0, and 5.0 is past the 2.0 maximum.
            Files.writeString(file, Files.readString(file).replace("trackSize = 1.0", "trackSize = 5.0"));
            // A tick straight after the write does not reload; only after the 1.2 s settle does
            // the next tick.
            assertFalse(game.run("tick 20").contains("after an edit"), "still settling");
            Thread.sleep(1200);
            assertTrue(game.run("tick 20").contains("Reloaded " + file + " after an edit"));
            assertTrue(Files.readString(file).contains("trackSize = 2.0") && game.run("menu").contains("\"Print Size: 2.00\""), "clamped in place");
        }
    }

    @Test
    void leavingClearsTheClientAndSavesTheSessionsClientHalfAndClosingSavesPendingEdits() throws Exception {
        try (Start game = new Start(dir)) {
            // Five marks before leaving; leaving clears them on the client.
            assertTrue(status(game.run("spawn minecraft:pig 1.5 0.5", "walk 2 0.1 0 30")).contains("| client: 5 marks"));
            game.run("menu", "click 378 45", "click 50 141", "click 300 45");
            // The world is left with unsaved edits open: the client half is saved while the server
            // mode stays VISIBLE.
            String left = game.run("leave", "show", "tick 1");
            assertTrue(left.contains("no screen open\n") && left.contains("[no world] | sent: | client: 0 marks, server settings none"), left);
            assertTrue(file(CLIENT).contains("trackSize = 1.5") && file(SERVER).contains("mode = \"VISIBLE\""));
            // An opacity edit left open when the game stops is written while closing.
            game.run("menu", "click 458 70");
            assertTrue(game.stop().endsWith("Game closed\nexit 0"));
            assertTrue(file(CLIENT).contains("opacity = 1.0"), "saved as the game closed");
        }
    }

    // ---- the rules under them ----

    private static Map<String, Object> values(SettingsSchema schema) {
        // Every schema key at its default, in a mutable map the tests change.
        Map<String, Object> values = new HashMap<>();
        schema.entries().forEach(e -> values.put(e.key(), SelmetraSettings.defaultValue(schema, e.key())));
        return values;
    }

    /**
     * Client values always start at their defaults; the server map may be null where the context
     * has no server half.
     */
    private static Edits edits(Context context, Map<String, Object> server) { return new Edits(context, values(SelmetraSettings.CLIENT), server); }

    @Test
    void editsTakeOnlyWhatTheContextAndTheSchemaAllow() {
        Edits host = edits(Context.HOST, values(SelmetraSettings.SERVER));
        // Refused: a size past 2.0, an int for trackSize, a double for maxDecalsPerFrame, a
        // lower-case or unknown mode name, null and a malformed id.
        for (Object[] refused : new Object[][] {{"trackSize", 2.05}, {"trackSize", 1}, {"maxDecalsPerFrame", 5.0}, {"mode", "item"},
                {"mode", "FAST"}, {"opacity", null}, {"surfaces", List.of("Not An Id")}})
            assertFalse(host.set((String) refused[0], refused[1]), refused[0] + " = " + refused[1]);
        // Mode takes the enum itself.
        assertTrue(host.set("mode", TrackRules.Mode.ITEM) && host.set("trackSize", 1.5) && host.set("trackSize", 1.0));
        assertEquals(Map.of("mode", "ITEM"), host.serverChanges(), "stored by name");
        assertEquals(Map.of(), host.clientChanges(), "set back to its start");
        // A host without server values is refused at construction.
        assertThrows(IllegalArgumentException.class, () -> edits(Context.HOST, null));

        // Outside a world no server value may change.
        assertFalse(edits(Context.TITLE, null).set("mode", "ITEM"));
        Edits remote = edits(Context.REMOTE, null);
        assertFalse(remote.showsServer() || remote.set("mode", "ITEM"));
        assertEquals("No server settings here", assertThrows(IllegalStateException.class, () -> remote.get("mode")).getMessage());
        // Before server settings arrive, get of a server key throws; afterwards they show but stay
        // read-only while client values still change.
        remote.received(ServerSettings.defaults());
        assertTrue(remote.showsServer());
        assertFalse(remote.set("mode", "ITEM"), "not even once they arrived");
        assertTrue(remote.set("opacity", 0.5));
    }

    @Test
    void aSurfaceListOverTheCapMayOnlyShrinkYetIsNotSavedUntilWithinIt() {
        // Starts from a list already 6 over the cap, as a file may hold.
        Map<String, Object> server = values(SelmetraSettings.SERVER);
        server.put("surfaces", ids(1030));
        Edits host = edits(Context.HOST, server);
        assertTrue(host.set("surfaces", ids(1029)));
        // While over the cap each change must shrink the list: 1030 grows it back and a reordered
        // 1029 keeps its size.
        assertFalse(host.set("surfaces", ids(1030)) || host.set("surfaces", ids(1029).reversed()), "nor as many again");
        assertTrue(host.set("surfaces", ids(1024)) && host.set("surfaces", ids(0)));
        // Once within the cap, going past it again is refused.
        assertFalse(host.set("surfaces", ids(1025)));
        // saveServer refuses the oversized list and a null value itself, and join waits for the
        // result.
        assertEquals("more than 1024 surfaces", SelmetraPlatform.saveServer(null, Map.of("surfaces", ids(1029))).join().reason());
        Map<String, Object> none = new HashMap<>();
        none.put("mode", null);
        assertEquals("a change has no value", SelmetraPlatform.saveServer(null, none).join().reason());
    }

    @Test
    void aSessionHandsOutTheClientHalfOnEveryExitTheServerHalfOnlyOnDoneAndBothOnce() {
        // Each exit is tried on a fresh session with one client and one server edit.
        for (SettingsSession.Exit exit : SettingsSession.Exit.values()) {
            SettingsSession session = new SettingsSession(edits(Context.HOST, values(SelmetraSettings.SERVER)));
            session.edits().set("opacity", 0.5);
            session.edits().set("lifetimeSeconds", 20);
            // The preview reflects the unsaved opacity.
            assertEquals(0.5, session.previewLook().opacity());
            var saves = session.close(exit);
            assertEquals(Map.of("opacity", 0.5), saves.client(), exit.name());
            assertEquals(exit == SettingsSession.Exit.DONE ? Map.of("lifetimeSeconds", 20) : Map.of(), saves.server(), exit.name());
            // A second close returns the shared NONE.
            assertSame(SettingsSession.Saves.NONE, session.close(SettingsSession.Exit.DONE));
        }
    }

    @Test
    void surfaceChecksSlidersAndColourChannelsSnapToTheirRules() {
        List<String> full = ids(1024);
        // Duplicates are reported even on a full list, so that check comes before the cap.
        assertEquals(SurfaceList.Add.ALREADY_LISTED, SurfaceList.check(full, "minecraft:b3"), "a duplicate before full");
        // A 257-character id is not an id.
        assertEquals(SurfaceList.Add.NOT_AN_ID, SurfaceList.check(List.of(), "minecraft:" + "a".repeat(247)));
        // Adding to a full list returns the same list unchanged.
        assertSame(full, SurfaceList.add(full, "minecraft:stone"));
        // Every copy of the removed id goes.
        assertEquals(List.of("a:b"), SurfaceList.remove(List.of("c:d", "a:b", "c:d"), "c:d"));

        SliderGrid grid = new SliderGrid(0.3, 2.0, 0.05, 2, false);
        // (2.0 − 0.3) / 0.05 = 34 steps.
        assertEquals(34, grid.steps());
        assertEquals(2.0, grid.value(grid.indexAt(1.2)), "past the end snaps to exactly max");
        // Index 3 is 0.3 + 3 × 0.05 = 0.45, rounded to two places so float error does not show.
        assertEquals(0.45, grid.value(3), "rounded to its places");
        assertFalse(grid.onGrid(0.47));
        assertThrows(IllegalArgumentException.class, () -> new SliderGrid(0, 1, Double.NaN, 0, true));

        // 300 clamps to 255, FF in the red byte, and the alpha byte is dropped.
        assertEquals(0xFF3456, Colours.Channel.RED.with(0xFF123456, 300), "clamped, alpha masked");
        // −4 clamps to 0.
        assertEquals(0x120056, Colours.Channel.GREEN.with(0x123456, -4));
        // hex writes only the RGB part.
        assertEquals("#00FF00", Colours.hex(0xFF00FF00));
    }
}
