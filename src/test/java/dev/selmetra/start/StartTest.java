/*
 * Drives the game as a child process through Start, one batch of command lines per run call, and
 * checks the printed output, mostly the last status line that the status, stored and prints
 * helpers read. Each test gets an empty temp directory as its game directory, and any server
 * defaults are written with defaults before the Start is opened, so the world's settings file is
 * seeded from them. The try-with-resources block force-kills the process if a test fails midway.
 * The edit helper rewrites the world's settings file and polls on both sides of a pause longer
 * than a second, so that the changed settings get applied.
 */
package dev.selmetra.start;

import static dev.selmetra.start.Start.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each of the mod's jobs from its start: the game (standin.Launch) with the mod joined as the loader joins it, one line at a time. */
class StartTest {
    /**
     * A fresh directory for each test, so every game starts with no saves and its world is created
     * under saves/world.
     */
    @TempDir Path dir;

    /**
     * One "block x y z id" line per x from from to to, both ends included; row(-1, 9, -60, 0,
     * water) gives 11 lines for x = -1 through 9.
     */
    private static String[] row(int from, int to, int y, int z, String block) {
        return IntStream.rangeClosed(from, to).mapToObj(x -> "block " + x + " " + y + " " + z + " " + block).toArray(String[]::new);
    }

    /**
     * The greedy leading ".*" makes the capture the last "wear<=" number in the store part; with
     * no such number the text is left as is and parseDouble throws.
     */
    private static double wear(String output) {
        return Double.parseDouble(status(output).split(" \\| ")[0].replaceAll(".*wear<=([\\d.]+).*", "$1"));
    }

    /** Edits the world's server settings file, and lets the game see the edit settle (a poll, a second, a poll). */
    private static String edit(Start game, Path file, String... fromTo) throws Exception {
        String text = Files.readString(file);
        // fromTo holds from/to pairs applied in order, so a later pair can match text that an
        // earlier pair put in; an odd count throws.
        for (int i = 0; i < fromTo.length; i += 2) text = text.replace(fromTo[i], fromTo[i + 1]);
        Files.writeString(file, text);
        // The first poll only sees that the file changed; the pause and the second poll let the
        // game apply it, and both outputs are returned so messages from either poll can be
        // checked.
        String seen = game.run("tick 20");
        Thread.sleep(1200);
        return seen + game.run("tick 20");
    }

    @Test
    void trackerIsListedAndReadsOnTheHeadOrInATrinketSlot() throws Exception {
        defaults(dir, "mode = \"ITEM\"\n");
        try (Start game = new Start(dir, "--mods", "trinkets")) {
            // An empty run sends only the sync line, so it returns everything printed at start-up.
            assertTrue(game.run().contains("Tools & Utilities tab: [selmetra:tracker]"));
            game.run("spawn minecraft:pig 2.5 2.5", "walk 2 0.1 0 40");
            assertTrue(game.run("tick 5").contains("last tracks: 0 (ITEM, wearing false)"), "no tracks without a tracker");
            for (String slot : List.of("head", "trinket")) {
                // "wear none" first takes off the previous tracker, so each slot is checked on its
                // own.
                String worn = status(game.run("wear none", "wear " + slot, "tick 5"));
                // "[1-9]\d*" demands at least one track and at least one client reading, not just
                // that the words appear.
                assertTrue(worn.matches(".*last tracks: [1-9]\\d* \\(ITEM, wearing true\\).*client: [1-9].*reading true.*"), worn);
            }
            assertTrue(game.run("wear none", "tick 5").contains("last tracks: 0 (ITEM, wearing false)"));
        }
    }

    @Test
    void walkingSprintingAndSneakingLeaveSteps() throws Exception {
        try (Start game = new Start(dir)) {
            game.run();
            // stored gives 0 when the key is missing from the store part, so "> 0" proves that
            // this kind of print was made; entity 0 is the player here.
            assertTrue(stored(game.run("walk 0 0.2 0 40"), "player walking boot=(\\d+)") > 0);
            assertTrue(stored(game.run("walk 0 0.3 0 20 sprint"), "player running boot=(\\d+)") > 0);
            assertTrue(stored(game.run("walk 0 0 0.1 40 sneak"), "player walking light boot=(\\d+)") > 0);
            String pig = game.run("spawn minecraft:pig 2.5 6.5");
            // spawned takes the last "Spawned ... id" line, which is the pig's id from the
            // previous run.
            String walked = game.run("walk " + spawned(pig) + " 0.1 0 40");
            assertTrue(stored(walked, "pig walking hoof=(\\d+)") > 0);
            assertTrue(status(walked).matches(".*\\| client: [1-9]\\d* marks.*"), "the client received them: " + walked);
        }
    }

    @Test
    void waterRidingATeleportAndStoneLeaveNoPrint() throws Exception {
        try (Start game = new Start(dir)) {
            game.run();
            // A water row at y -60 along x -1..9 and z 0, the line the player's walk along x
            // follows.
            game.run(row(-1, 9, -60, 0, "minecraft:water"));
            assertEquals(0, prints(game.run("walk 0 0.2 0 40")), "wading");
            game.run(row(9, 18, -61, 0, "minecraft:stone"));
            assertEquals(0, prints(game.run("walk 0 0.2 0 40")), "on stone");
            String horse = spawned(game.run("spawn minecraft:horse 2.5 6.5"));
            // Mounting, walking the horse and dismounting go in one run, so the returned output
            // covers the whole ride.
            String ridden = game.run("ride 0 " + horse, "walk " + horse + " 0.2 0 30", "ride 0 none");
            assertTrue(stored(ridden, "horse walking (?:\\w+)=(\\d+)") > 0);
            assertEquals(0, stored(ridden, "player \\w+ boot=(\\d+)"), "the rider");
            int trails = stored(game.run("walk 0 0 0.2 30"), "in (\\d+) trails");
            // One jump of 20 in a single tick, then a normal walk; the trail count must rise by
            // exactly one, from trails to trails + 1.
            assertEquals(trails + 1, stored(game.run("walk 0 0 20 1", "walk 0 0 0.2 30"), "in (\\d+) trails"), "a teleport breaks the trail");
        }
    }

    @Test
    void upkeepWearsPrintsFasterInTheRain() throws Exception {
        // 10 seconds is 200 ticks at 20 ticks a second, so 20 dry ticks should add 20 / 200 = 0.1
        // to the wear bound and 20 rainy ticks 0.2.
        defaults(dir, "lifetimeSeconds = 10\n");
        try (Start game = new Start(dir)) {
            game.run("walk 0 0.2 0 20");
            double a = wear(game.run("tick 20")), b = wear(game.run("tick 20"));
            assertEquals(0.1, b - a, 0.01, "20 of 200 ticks, dry");
            double c = wear(game.run("rain on", "tick 20"));
            assertEquals(0.2, c - b, 0.01, "twice as fast in the rain");
            // After 200 more ticks, added to the 60 already run, every print is past its lifetime.
            assertEquals(0, prints(game.run("tick 200")), "worn out");
        }
    }

    @Test
    void upkeepCapsAndThinsTrails() throws Exception {
        defaults(dir, "maxTrailStepsPerSource = 32\n");
        try (Start game = new Start(dir)) {
            // A 400-tick walk gives more steps than the cap, so the store reports exactly 32.
            assertEquals(32, stored(game.run("walk 0 0.2 0 400"), "in (\\d+) steps"));
            assertTrue(stored(game.run("tick 2600"), "in (\\d+) steps") < 32, "old straight steps thinned");
        }
    }

    @Test
    void tracksGoOutEveryFiveTicksWithTheUnaidedSetToNonWearers() throws Exception {
        // With both unaided times at 0, the tracks sent to a player without a tracker are empty.
        defaults(dir, "unaidedClearSeconds = 0\nunaidedVisibleSeconds = 0\n");
        try (Start game = new Start(dir)) {
            String pig = spawned(game.run("spawn minecraft:pig 2.5 2.5"));
            // Tracks go out every 5 ticks, so a 40-tick walk sends 40 / 5 = 8 packets.
            assertTrue(game.run("walk " + pig + " 0.1 0 40").contains("selmetra:tracks x8 ("));
            String bare = game.run("tick 5");
            assertTrue(bare.contains("selmetra:tracks x1 (") && bare.contains("last tracks: 0 (VISIBLE, wearing false)"), bare);
            String worn = game.run("wear head", "tick 5");
            // While a tracker is worn, the last packet holds as many tracks as the store has
            // prints.
            assertTrue(worn.contains("last tracks: " + prints(worn) + " (VISIBLE, wearing true)"), worn);
        }
    }

    @Test
    void serverSettingsReachThePlayerOnJoinAndAfterAnEdit() throws Exception {
        try (Start game = new Start(dir)) {
            String joined = game.run("tick 5");
            assertTrue(joined.contains("selmetra:settings x") && joined.contains("server settings (mode VISIBLE, lifetime 600 s)"), joined);
            // The world's own file, not the defaults file, is edited from 600 to 120 seconds while
            // the game runs.
            String edited = edit(game, dir.resolve("saves/world/serverconfig/selmetra-server.toml"), "lifetimeSeconds = 600", "lifetimeSeconds = 120");
            // Exactly one new settings packet must follow the edit.
            assertTrue(edited.contains("after an edit") && status(edited).contains("selmetra:settings x1"), edited);
            assertTrue(status(edited).contains("(mode VISIBLE, lifetime 120 s)"), edited);
        }
    }

    @Test
    void helloLetsTheModdedClientInAndRefusesAGuest() throws Exception {
        try (Start game = new Start(dir)) {
            assertTrue(game.run().contains("Player passed the configuration phase"));
            assertTrue(game.run("tick 1").contains("selmetra:vigenere_hello x1"));
            // A client without the mod is turned away during configuration, while the modded
            // player stays connected.
            assertTrue(game.run("guest").contains("Guest1 was disconnected during configuration: This server needs Selmetra 1.0.0. Install it to join."));
            assertTrue(status(game.run("tick 5")).contains("server settings (mode"), "the player stays");
        }
    }

    @Test
    void serverSettingsFileIsSeededReadEditedAndRefusesBadToml() throws Exception {
        defaults(dir, "lifetimeSeconds = 30\n");
        Path file = dir.resolve("saves/world/serverconfig/selmetra-server.toml");
        try (Start game = new Start(dir)) {
            // The world file is seeded from the defaults and reported as CORRECTED, and the next
            // check shows both the seeded value and the missing keys filled in.
            assertTrue(game.run().contains(file + " (CORRECTED)"));
            assertTrue(Files.readString(file).contains("lifetimeSeconds = 30") && Files.readString(file).contains("trackerRange = 32.0"));
            // Dropping the quotes makes the file invalid TOML; the previous values, lifetime 30,
            // must stay in force.
            String bad = edit(game, file, "mode = \"VISIBLE\"", "mode = VISIBLE");
            assertTrue(bad.contains(file + " is not valid TOML (") && bad.contains("keeping the previous values"), bad);
            assertTrue(status(bad).contains("lifetime 30 s"));
            // The first pair puts the quotes back before the lifetime changes; 5 is below the
            // allowed range, so it is clamped to 10 and the file is rewritten with 10.
            String clamped = edit(game, file, "mode = VISIBLE", "mode = \"VISIBLE\"", "lifetimeSeconds = 30", "lifetimeSeconds = 5");
            assertTrue(status(clamped).contains("lifetime 10 s") && Files.readString(file).contains("lifetimeSeconds = 10"), clamped);
        }
    }

    @Test
    void dataPackProfilesAndSurfacesDecideWherePrintsGo() throws Exception {
        Path data = dir.resolve("saves/world/datapacks/test/data");
        Files.createDirectories(data.resolve("minecraft/selmetra_profiles"));
        Files.createDirectories(data.resolve("selmetra/tags/block"));
        // Profile files: the pig's is disabled, the cow's has an unsupported schema and is
        // ignored, and the wolf's defines its own feet; this gives 2 overrides, pig and wolf.
        Files.writeString(data.resolve("minecraft/selmetra_profiles/pig.json"), "{\"schema\":1,\"enabled\":false}");
        Files.writeString(data.resolve("minecraft/selmetra_profiles/cow.json"), "{\"schema\":2}");
        // Template for one foot; side and phase are filled in per foot, giving two feet at +0.2
        // and -0.2 with opposite phase.
        String foot = "{\"width\":0.3,\"length\":0.3,\"side\":%s,\"forward\":0,\"shape\":\"BLOCK\",\"phase\":%s}";
        Files.writeString(data.resolve("minecraft/selmetra_profiles/wolf.json"), "{\"schema\":1,\"adult\":{\"feet\":["
                + foot.formatted("0.2", "true") + "," + foot.formatted("-0.2", "false") + "]}}");
        // The tag keeps only sand, and the settings list adds stone, so stone and sand take prints
        // and grass takes none.
        Files.writeString(data.resolve("selmetra/tags/block/track_surfaces.json"), "{\"replace\":true,\"values\":[\"minecraft:sand\"]}");
        defaults(dir, "surfaces = [\"minecraft:stone\"]\n");
        try (Start game = new Start(dir)) {
            String boot = game.run();
            assertTrue(boot.contains("Selmetra ignored invalid profile minecraft:cow: Expected profile schema 1; using fallback"), boot);
            assertTrue(boot.contains("Selmetra loaded 2 server footprint overrides"));
            // Stone rows at z 2 and z 6, under the pig and wolf spawned at z 2.5 and 6.5.
            game.run(row(0, 12, -61, 2, "minecraft:stone"));
            game.run(row(0, 12, -61, 6, "minecraft:stone"));
            String pig = spawned(game.run("spawn minecraft:pig 2.5 2.5")), wolf = spawned(game.run("spawn minecraft:wolf 2.5 6.5"));
            assertEquals(0, prints(game.run("walk " + pig + " 0.1 0 40")), "disabled");
            assertTrue(stored(game.run("walk " + wolf + " 0.1 0 40"), "wolf walking block=(\\d+)") > 0, "the pack's profile");
            assertEquals(0, stored(game.run("walk 0 0 -0.2 30"), "player \\w+ boot=(\\d+)"), "grass is neither tagged nor listed");
            // With the pig's profile deleted, a reload counts only the wolf's, and the pig falls
            // back to hoof prints.
            Files.delete(data.resolve("minecraft/selmetra_profiles/pig.json"));
            assertTrue(game.run("reload").contains("Selmetra loaded 1 server footprint overrides"));
            assertTrue(stored(game.run("walk " + pig + " -0.1 0 40"), "pig walking hoof=(\\d+)") > 0);
        }
    }

    @Test
    void naturalistCreaturesGetTheirProfiles() throws Exception {
        // "--mods" loads the extra creature mod, whose creatures get the mod's profiles.
        try (Start game = new Start(dir, "--mods", "naturalist")) {
            String bear = spawned(game.run("spawn naturalist:bear 2.5 2.5"));
            assertTrue(stored(game.run("walk " + bear + " 0.15 0 40"), "naturalist:bear walking bear_paw=(\\d+)") > 0);
            String snail = spawned(game.run("spawn naturalist:snail 2.5 6.5"));
            assertTrue(stored(game.run("walk " + snail + " 0.05 0 60"), "naturalist:snail walking slither=(\\d+)") > 0);
            String tail = spawned(game.run("spawn naturalist:lizard_tail 2.5 10.5"));
            assertFalse(status(game.run("walk " + tail + " 0.1 0 40")).contains("lizard_tail"), "always excluded");
        }
    }

    @Test
    void leavingStopsTheWorldSoTheNextStartsEmpty() throws Exception {
        try (Start game = new Start(dir)) {
            assertTrue(prints(game.run("walk 0 0.2 0 40")) > 0);
            assertTrue(game.run("leave").contains("Player left the world\nIntegrated server stopped"));
            Path old = dir.resolve("saves/world/serverconfig/selmetra-server.toml");
            // The old world's file is edited while no world is running, so nothing should apply
            // the edit until that world starts again.
            Files.writeString(old, Files.readString(old).replace("mode = \"VISIBLE\"", "mode = \"ITEM\""));
            assertTrue(game.run("join other").contains(dir.resolve("saves/other/serverconfig/selmetra-server.toml") + " (CREATED)"));
            Thread.sleep(1200);
            String other = game.run("tick 40");
            // The new world starts with an empty store and applies no edit, since its file was
            // just created.
            assertTrue(status(other).startsWith("[tick 40] store at tick 40: 0 prints") && !other.contains("after an edit"), other);
            // Rejoining the first world reads the file again and picks up ITEM.
            assertTrue(status(game.run("leave", "join", "tick 5")).contains("(mode ITEM"), "the edit is read on the next start");
            String end = game.stop();
            // stop must end the game cleanly with exit code 0.
            assertTrue(end.contains("Integrated server stopped\nGame closed\nexit 0"), end);
        }
    }
}
