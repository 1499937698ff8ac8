/*
 * Runs the game through Start with text commands and checks the client side of tracks from the
 * text each run returns: the marks the client holds, the meshes a frame prints, the HUD line, dust
 * counts and the worn tracker model. prints turns a frame's "at (x y z)" mesh lines into Print
 * records through the SET pattern, client pulls one number out of the status text, and lookAt
 * turns a print's position into a look command. clientFile writes the client TOML before a game
 * starts, while edit changes it during a run and waits for the reload to pick it up. Each test
 * opens its own game in a fresh temporary directory and closes it when done.
 */
package dev.selmetra.start;

import static dev.selmetra.start.Start.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's half from the start: marks received, prints drawn, the trail read, the tracker on a Trinkets head, its model. */
class ClientRenderTest {
    /**
     * Fresh for each test, so config written here starts every game from a known state.
     */
    @TempDir Path dir;

    /**
     * Groups 1 to 3 are the mesh origin, 4 the x value or lower x bound, 5 the optional upper x
     * bound, 6 the colour tokens, 7 the first alpha of a possible range, and 8 and 9 the two light
     * numbers, of which only 8 is read.
     */
    private static final Pattern SET = Pattern.compile("^    at \\((\\S+) (\\S+) (\\S+)\\): \\d+ quads x (\\S+?)(?:\\.\\.(\\S+))? y .* rgb (.*) alpha (\\d+)(?:\\.\\.\\d+)? light (\\d+)/(\\d+)$");

    /** One mesh the world pass placed (a print): where, its x extent, its colours, its alpha and block light. */
    private record Print(double x, double y, double z, double maxX, List<int[]> rgb, int alpha, int light) {
        /**
         * The colour with the largest channel sum; throws if the print had no colour tokens.
         */
        int[] brightest() { return rgb.stream().max(Comparator.comparingInt(c -> c[0] + c[1] + c[2])).orElseThrow(); }
    }

    /**
     * Non-matching lines are skipped; maxX falls back to the single x when no range is printed,
     * and only tokens holding commas become colours, so "rgb 10,20,5 30,40,6" yields two three-int
     * arrays.
     */
    private static List<Print> prints(String frame) {
        return frame.lines().map(SET::matcher).filter(Matcher::matches).map(m -> new Print(d(m.group(1)), d(m.group(2)), d(m.group(3)),
                d(m.group(5) != null ? m.group(5) : m.group(4)), java.util.Arrays.stream(m.group(6).split(" ")).filter(s -> s.contains(","))
                .map(s -> java.util.Arrays.stream(s.split(",")).mapToInt(Integer::parseInt).toArray()).toList(),
                Integer.parseInt(m.group(7)), Integer.parseInt(m.group(8)))).toList();
    }

    private static double d(String s) { return Double.parseDouble(s); }

    /**
     * Searches only the status part of the output and returns group 1 of the first match; fail
     * throws, so its generic return only lets the expression type as int.
     */
    private static int client(String output, String what) {
        Matcher m = Pattern.compile(what).matcher(status(output));
        return m.find() ? Integer.parseInt(m.group(1)) : fail("No '" + what + "' in " + status(output));
    }

    /** A look from the player at the origin (eye 1.62 up) onto a print's top (0.012 over the grass). */
    private static String lookAt(Print p) {
        // The eye sits 1.62 above the grass and a print's top 0.012 above it, a drop of 1.608 that
        // sets the pitch, while the yaw is atan2(-x, z); a print at x 2, z 0 gives about look 38.8
        // -90. Locale.ROOT keeps the decimal point a dot.
        return String.format(Locale.ROOT, "look %.3f %.3f", Math.toDegrees(Math.atan2(1.608, Math.hypot(p.x, p.z))), Math.toDegrees(Math.atan2(-p.x, p.z)));
    }

    /**
     * Written before the game starts so its first load reads these lines; config/ may not exist
     * yet.
     */
    private static void clientFile(Path dir, String toml) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/selmetra-client.toml"), toml);
    }

    /** Rewrites the client file while the game runs, and lets the look's poll see it settle. */
    private static void edit(Start game, Path dir, String from, String to) throws Exception {
        Path file = dir.resolve("config/selmetra-client.toml");
        // A silent no-op when from is absent, so the text must match the file exactly.
        Files.writeString(file, Files.readString(file).replace(from, to));
        // The first tick sees the change, the sleep lets it settle past the reload's wait, and the
        // second tick's poll reloads it; a tick straight after a write does not reload.
        game.run("tick 20");
        Thread.sleep(1200);
        game.run("tick 20");
    }

    private static final String PIG = "spawn minecraft:pig 1.5 1.5", WALK = "walk 2 0.1 0 20"; // the pig is id 2

    // ---- the client's jobs ----

    @Test
    void theClientKeepsTheMarksSentWithTheirFadesAndDustsFreshPrints() throws Exception {
        try (Start game = new Start(dir)) {
            // Every mark the server sent last is expected on the client, and fresh prints raise
            // dust.
            String walked = game.run("wear head", PIG, WALK);
            assertEquals(client(walked, "last tracks: (\\d+)"), client(walked, "client: (\\d+) marks"), walked);
            assertTrue(client(walked, "dust (\\d+)") > 0, "dust on the fresh prints: " + walked);
            game.run("tick 20", "block 2 -60 1 minecraft:water"); // water over one print: the upkeep drops its step
            // The client now holds one mark, yet the frame still draws four meshes, the three
            // dropped ones fading; at a full alpha of 115, one tick in gives 115 × 4 / 5 = 92.
            String fading = game.run("tick 20", "frame");
            assertEquals(1, client(fading, "client: (\\d+) marks"), fading);
            List<Print> drawn = prints(fading);
            int full = drawn.stream().mapToInt(Print::alpha).max().orElseThrow();
            assertEquals(List.of(full * 4 / 5, full * 4 / 5, full * 4 / 5, full), drawn.stream().map(Print::alpha).toList(), "one tick into the 5-tick fade: " + fading);
            // After the five ticks only the kept mark is drawn.
            assertEquals(1, prints(game.run("tick 5", "frame")).size(), "gone five ticks after");
        }
    }

    @Test
    void eachVisiblePrintIsOneQuadSetOnItsGroundInTheLooksOpacity() throws Exception {
        try (Start game = new Start(dir)) {
            int marks = client(game.run(PIG, WALK, "tick 20"), "client: (\\d+) marks");
            String frame = game.run("frame");
            assertTrue(frame.contains("selmetra_prints: ") && marks > 0, frame);
            // Each mark is drawn as exactly one mesh, so the counts must agree.
            assertEquals(marks, prints(frame).size(), frame);
            for (Print p : prints(frame)) {
                assertEquals(-59.988, p.y, 1e-3, "on the grass top at -60, 0.012 over it");
                // The pig starts at x 1.5 and walks east, so every print lies past it, and each
                // mesh reaches less than 0.2 east of its origin.
                assertTrue(p.x > 1.5 && p.maxX - p.x < 0.2, "on the pig's path: " + frame);
                assertEquals(115, p.alpha, "255 x opacity 0.65 x 0.7 x a fresh print's 0.998");
                assertEquals(0, p.light, "the block light as it is when not reading");
                // Unread prints take the grass tones, green highest, then red, then blue.
                for (int[] c : p.rgb) assertTrue(c[1] > c[0] && c[0] > c[2], "tones of the green grass: " + frame);
            }
        }
    }

    @Test
    void wearingTheTrackerAndLookingAtAPrintShowsTheTrailAndItsScent() throws Exception {
        try (Start game = new Start(dir)) {
            // Sorted by x along the pig's eastward path, the last entry is the furthest print and
            // ends the trail.
            List<Print> trail = prints(game.run(PIG, WALK, "tick 20", "wear head", "tick 5", "frame")).stream()
                    .sorted(Comparator.comparingDouble(Print::x)).toList();
            // Seven ticks of hovering, one past the six the focus waits, bring up the HUD line.
            String mid = game.run(lookAt(trail.get(trail.size() - 2)), "tick 7", "frame");
            assertTrue(mid.contains("  text 141,153 #FFC9A55C \"Pig tracks: fresh, clear, walking\""), "in the animal colour, centred: " + mid);
            assertFalse(mid.contains("goes cold"), mid);
            // The specks lift the animal colour 201,165,92 by 40% towards 255: 201 + 0.4 × 54 ≈
            // 223, 165 + 0.4 × 90 = 201, 92 + 0.4 × 163 ≈ 157.
            assertTrue(mid.matches("(?s).*\n    at the camera: \\d+ quads .* rgb 223,201,157 alpha .*"), "specks in the animal colour lifted 40% to white: " + mid);
            // The furthest print ends the trail, so the line turns to the trail-end text.
            String end = game.run(lookAt(trail.getLast()), "tick 1", "frame");
            assertTrue(end.contains("  text+shadow 168,169 #FFBBB9AE \"The trail goes cold here\""), end);
            assertTrue(game.run("menu", "frame").contains("hud: nothing drawn"), "not under a screen");
        }
    }

    @Test
    void aTrackerInATrinketSlotIsDrawnOnTheHeadAndFollowsIt() throws Exception {
        Pattern item = Pattern.compile("item selmetra:tracker on minecraft:player \\(field_4316\\) at \\((\\S+) (\\S+) (\\S+)\\) size (\\S+) ");
        try (Start game = new Start(dir, "--mods", "trinkets")) {
            // The same frame is taken with a level look and with the head turned to yaw 90 and
            // pitch 40.
            Matcher level = item.matcher(game.run("wear trinket", "frame")), down = item.matcher(game.run("look 40 90", "frame"));
            assertTrue(level.find() && down.find(), "drawn by the Trinkets renderer in the HEAD context");
            double up = 0.25 * 0.9375; // a quarter model unit over the head pivot, at the player's 15/16 model scale
            // The drawn size is the 0.625 model scale times the player's 15/16.
            assertEquals(0.625 * 0.9375, d(level.group(4)), 0.001);
            // Tipping the head 40° down moves a point up above the pivot back by up × sin 40 ≈
            // 0.151 in x and down by up × (1 − cos 40) ≈ 0.055 in y.
            assertEquals(d(level.group(1)) - up * Math.sin(Math.toRadians(40)), d(down.group(1)), 0.002, "the head turns west and tips down");
            assertEquals(d(level.group(2)) - up * (1 - Math.cos(Math.toRadians(40))), d(down.group(2)), 0.002);
        }
    }

    @Test
    void theWornModelIsAddedThroughThePluginAndBaked() throws Exception {
        try (Start game = new Start(dir)) {
            // A run with no commands returns only the boot output, where model baking is reported.
            String boot = game.run();
            assertTrue(boot.contains("Baked model selmetra:item/tracker_worn") && !boot.contains("Missing model"), boot);
        }
    }

    @Test
    void anotherDimensionsMarksAreDroppedOnTheClientWhileTheServerKeepsThem() throws Exception {
        try (Start game = new Start(dir)) {
            String over = game.run(PIG, WALK, "tick 20");
            // Start.prints counts the prints the server keeps and stored reads the pig's count
            // from the same output; the client must hold exactly the pig's marks.
            int kept = Start.prints(over), pig = stored(over, "pig walking hoof=(\\d+)");
            assertTrue(pig > 0 && client(over, "client: (\\d+) marks in minecraft:overworld") == pig, over);
            String moved = game.run("dimension minecraft:the_nether", "tick 1", "frame");
            assertTrue(moved.contains("Player moved to minecraft:the_nether") && moved.contains("world: nothing drawn"), moved);
            assertEquals(0, client(moved, "client: (\\d+) marks in minecraft:the_nether"), "dropped with the old client world");
            assertEquals(kept, Start.prints(moved), "the server keeps the overworld's");
            // The player walks in the nether, so the server's count rises and the client holds
            // exactly what was sent there.
            String nether = game.run("walk 0 0.2 0 20");
            assertTrue(stored(nether, "in minecraft:the_nether: \\{player walking boot=(\\d+)") > 0 && Start.prints(nether) > kept, nether);
            int sent = client(nether, "last tracks: (\\d+) \\(.*?\\) in minecraft:the_nether");
            assertTrue(sent > 0 && client(nether, "client: (\\d+) marks in minecraft:the_nether \\{player") == sent, nether);
            // Back in the overworld the client again holds the pig's marks as one trail, as many
            // as before.
            String back = game.run("dimension minecraft:overworld", "tick 5");
            assertEquals(pig, client(back, "client: (\\d+) marks in minecraft:overworld \\{pig walking hoof=\\d+\\} in 1 trails"), back);
        }
    }

    @Test
    void f1HidesTheHudLineUntilPressedAgain() throws Exception {
        try (Start game = new Start(dir)) {
            Print first = prints(game.run(PIG, WALK, "tick 20", "wear head", "tick 5", "frame")).getFirst();
            assertTrue(game.run(lookAt(first), "tick 7", "frame").contains("\"Pig tracks: "));
            // Two frames, before and after a tick, so the hidden state must hold across ticks.
            String hidden = game.run("key F1", "frame", "tick 1", "frame");
            assertTrue(hidden.contains("key F1: HUD hidden") && hidden.contains("selmetra_prints: "), "the world still drawn: " + hidden);
            // split with limit -1 keeps trailing pieces, so the piece count minus one counts the
            // occurrences.
            assertEquals(2, hidden.split("hud \\(hidden by F1\\): nothing drawn", -1).length - 1, hidden);
            assertTrue(game.run("key F1", "frame").contains("\"Pig tracks: "), "shown again");
        }
    }

    // ---- the rules they rest on ----

    @Test
    void drawDistanceKeepsTheNearestPrintsUpToTheCapAndFadesTheLastThreeBlocks() throws Exception {
        clientFile(dir, "drawDistance = 4.0\n");
        try (Start game = new Start(dir)) {
            List<Print> near = prints(game.run("spawn minecraft:pig 1.5 -4.5", "walk 2 0 0.1 80", "tick 20", "frame"));
            assertTrue(near.size() > 2, near.size() + " prints");
            for (Print p : near) {
                // The distance from the player at the origin includes the print's 0.012 height.
                double distance = Math.sqrt(p.x * p.x + 0.012 * 0.012 + p.z * p.z);
                assertTrue(distance < 4);
                // Alpha falls linearly over the last three blocks: at distance 2.5, 115.9 × (1.5 /
                // 3) gives 57, allowed to differ by 1.
                assertEquals((int) (115.9 * Math.min(1, (4 - distance) / 3)), p.alpha, 1, "edge fade at " + distance);
            }
            edit(game, dir, "maxDecalsPerFrame = 600", "maxDecalsPerFrame = 2");
            List<Print> two = prints(game.run("frame"));
            Comparator<Print> nearest = Comparator.comparingDouble(p -> p.x * p.x + p.z * p.z);
            // With a cap of two, the two drawn are the two nearest of the earlier set, compared by
            // position.
            assertEquals(near.stream().sorted(nearest).limit(2).map(p -> p.x + " " + p.z).toList(), two.stream().sorted(nearest).map(p -> p.x + " " + p.z).toList());
        }
    }

    @Test
    void aCellOffAllowedGroundOrInAnUnloadedChunkTakesNoPrint() throws Exception {
        clientFile(dir, "trackSize = 2.0\n"); // prints 0.5 wide: the right foot's reach over x = 144, where chunk 9 is not loaded
        try (Start game = new Start(dir)) {
            String frame = game.run("walk 0 0.5 0 287", "walk 0 0.15 0 1", "walk 0 0 0.2 30", "tick 20", "frame");
            // Prints reaching the chunk edge at x 144; their meshes must all stop exactly there.
            List<Print> right = prints(frame).stream().filter(p -> p.x > 143.7).toList();
            assertFalse(right.isEmpty(), frame);
            for (Print p : right) assertEquals(144, p.maxX, 1e-9, "cut at the chunk edge, short of " + (p.x + 0.25));
            String stone = game.run("block 141 -61 0 minecraft:stone", "frame"); // under half of the print at (141.5, 0.125)
            // Before the stone the mesh spans z −0.125 to 0.375, 0.25 either side of its centre
            // 0.125; the stone covers z 0 to 1, so that half goes, leaving 13 of the 26 quads and
            // z −0.125 to 0.
            assertTrue(frame.contains("at (141.5 -59.988 0.125): 26 quads x 141.188..141.813 y -59.995 z -0.125..0.375 "), frame);
            assertTrue(stone.contains("at (141.5 -59.988 0.125): 13 quads x 141.188..141.813 y -59.995 z -0.125..0 "), "the stone half bare: " + stone);
        }
    }

    @Test
    void readingTintsPrintsByKindAndLightsThemByWear() throws Exception {
        // defaults writes the server file; a 100-second lifetime is 2000 ticks, so wear moves fast
        // enough to read.
        defaults(dir, "lifetimeSeconds = 100\n");
        try (Start game = new Start(dir)) {
            List<Print> bare = prints(game.run(PIG, WALK, "walk 0 0 -0.2 15", "tick 20", "frame")); // pig prints east, the player's south
            List<Print> read = prints(game.run("wear head", "tick 5", "frame"));
            assertTrue(bare.size() > 3 && bare.size() == read.size(), bare.size() + " then " + read.size());
            // Prints are compared by index, so both frames must list them in the same order; x
            // above 1 picks the pig's, the rest are the player's.
            for (int i = 0; i < bare.size(); i++) {
                int[] was = bare.get(i).brightest(), is = read.get(i).brightest();
                assertEquals(0, bare.get(i).light);
                assertEquals(13, read.get(i).light, "block light raised to 15 x (0.3 + 0.6 x (1 - wear 0.03))");
                if (read.get(i).x > 1) assertTrue(is[0] > was[0] && is[1] < was[1], "an animal's print turns amber");
                else assertTrue(is[2] > was[2] + 30, "a player's print turns blue");
            }
            // 1000 more ticks add 1000 / 2000 = 0.5 wear to the roughly 0.03 the prints had.
            List<Print> worn = prints(game.run("tick 1000", "frame"));
            assertFalse(worn.isEmpty());
            for (Print p : worn) assertEquals(9, p.light, "wear 0.53: 15 x 0.58");
        }
    }

    @Test
    void focusWaitsSixTicksOfHoveringAndHoldsTwentyAfterTheLookLeaves() throws Exception {
        try (Start game = new Start(dir)) {
            Print first = prints(game.run(PIG, WALK, "tick 20", "wear head", "tick 5", "frame")).getFirst();
            // Six ticks of hovering are not enough; the seventh shows the line.
            assertTrue(game.run(lookAt(first), "tick 6", "frame").contains("hud: nothing drawn"));
            assertTrue(game.run("tick 1", "frame").contains("\"Pig tracks: "));
            assertTrue(game.run("look 0 0", "tick 20", "frame").contains("\"Pig tracks: "), "a level look hovers nothing; the focus holds");
            // The twenty-first tick after the look left drops it.
            assertTrue(game.run("tick 1", "frame").contains("hud: nothing drawn"));
        }
    }

    @Test
    void dustOnlyWithin24BlocksAndWhenTheLookAsks() throws Exception {
        // The raised range lets marks 26 blocks away reach the client at all, so only the dust
        // limit of 24 blocks can hold back the dust.
        defaults(dir, "visibleRange = 64.0\n");
        try (Start game = new Start(dir)) {
            String far = game.run("spawn minecraft:pig 26.5 0.5", "walk 2 0.1 0 60");
            assertTrue(client(far, "client: (\\d+) marks") > 0 && client(far, "dust (\\d+)") == 0, far);
            // This second pig takes id 3.
            String near = game.run("spawn minecraft:pig 1.5 0.5", "walk 3 0.1 0 60");
            assertTrue(client(near, "dust (\\d+)") > 0, "the same walk near: " + near);
            // With ground particles off, the next walk adds marks but raises no dust.
            edit(game, dir, "groundParticles = true", "groundParticles = false");
            String off = game.run("walk 3 0.1 0 60");
            assertTrue(client(off, "client: (\\d+) marks") > client(near, "client: (\\d+) marks") && client(off, "dust (\\d+)") == 0, off);
        }
    }
}
