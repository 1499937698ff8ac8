/*
 * Checks LiveSettings on the client settings schema against files in a temp directory, with the
 * test's own clock: now is handed in as the time source and 1000 ms as the settle delay, so tests
 * advance time by adding to now. The tests cover creating and correcting a file at open, reading a
 * file that ends oddly, applying an edit only after it has settled, rejecting broken TOML and
 * checking write.
 */
package dev.selmetra.vlib.core;

import static org.junit.jupiter.api.Assertions.*;

import dev.selmetra.common.SelmetraSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LiveSettingsTest {

    @TempDir Path dir;
    long now;

    /**
     * defaults is null in every test here, so start values come from the schema alone.
     */
    private LiveSettings open(Path file, Path defaults) {
        return LiveSettings.open(SelmetraSettings.CLIENT, file, defaults, "stamp", () -> now, 1000L);
    }

    @Test
    void createsDefaultsAndCorrectsBadValues() throws Exception {
        Path file = dir.resolve("config/selmetra-client.toml");
        LiveSettings created = open(file, null);
        assertEquals(TomlSettings.Outcome.CREATED, created.startOutcome());
        assertTrue(Files.readString(file).contains("opacity = 0.65"));

        // Three bad values: 7.5 is above the range and clamps to 1.0, a string where a number
        // belongs falls back to the default, and 0 clamps up to 1.
        Files.writeString(file, "opacity = 7.5\ntrackSize = \"big\"\nmaxDecalsPerFrame = 0\n");
        LiveSettings corrected = open(file, null);
        assertEquals(TomlSettings.Outcome.CORRECTED, corrected.startOutcome());
        assertEquals(1.0, corrected.get("opacity"), "out of range is clamped");
        assertEquals(1.0, corrected.get("trackSize"), "a bad value falls back to the default");
        assertEquals(1, corrected.get("maxDecalsPerFrame"));
        assertTrue(Files.readString(file).contains("maxDecalsPerFrame = 1"), "the file is corrected in place");
    }

    @Test
    void aValidFileIsReadWhereverItEnds() throws Exception {
        Path file = dir.resolve("selmetra-client.toml");
        Files.writeString(file, "opacity = 0.4\n[notes]");
        assertEquals(0.4, open(file, null).get("opacity"), "a header on the last line, with no line end after it");
        // A bare local date followed by a comment reads as a Temporal holding the date text.
        assertEquals(new TomlReader.Temporal("2023-01-14"), TomlReader.read("seen = 2023-01-14  # a note\n").values().get("seen"));
    }

    @Test
    void editOnDiskAppliesAfterItSettles() throws Exception {
        Path file = dir.resolve("selmetra-client.toml");
        LiveSettings settings = open(file, null);
        assertEquals(LiveSettings.Poll.UNCHANGED, settings.poll(), "its own write is no edit");

        Files.writeString(file, Files.readString(file).replace("opacity = 0.65", "opacity = 0.4"));
        // The edit is seen at once but held back: at 999 ms the old 0.65 still holds, and at 999 +
        // 1 = 1000 ms it is applied.
        assertEquals(LiveSettings.Poll.SETTLING, settings.poll());
        now += 999;
        assertEquals(LiveSettings.Poll.SETTLING, settings.poll());
        assertEquals(0.65, settings.get("opacity"));
        now += 1;
        assertEquals(LiveSettings.Poll.APPLIED, settings.poll());
        assertEquals(0.4, settings.get("opacity"));

        Files.writeString(file, "opacity = [");
        // This poll starts the settle period for the broken file; the poll after 1000 more ms
        // rejects it.
        settings.poll();
        now += 1000;
        assertEquals(LiveSettings.Poll.REJECTED, settings.poll());
        assertTrue(settings.problem().contains("is not valid TOML"));
        assertEquals(0.4, settings.get("opacity"), "a broken edit keeps the values");
        assertEquals(LiveSettings.Poll.UNCHANGED, settings.poll(), "reported once");
        assertTrue(Files.exists(file), "a live file is not set aside");

        // After close, polls ignore edits on disk even after 5000 ms.
        settings.close();
        Files.writeString(file, "opacity = 0.9\n");
        now += 5000;
        assertEquals(LiveSettings.Poll.UNCHANGED, settings.poll());
        assertEquals(0.4, settings.get("opacity"));
    }

    @Test
    void writeIsAllOrNothing() throws Exception {
        Path file = dir.resolve("selmetra-client.toml");
        LiveSettings settings = open(file, null);
        String before = Files.readString(file);

        // 5.0 is a Double where the schema wants an integer, so the whole map is refused, the
        // valid opacity included; an unknown key is refused too, and neither file nor values
        // change.
        LiveSettings.WriteResult refused = settings.write(Map.of("opacity", 0.5, "maxDecalsPerFrame", 5.0));
        assertFalse(refused.written());
        assertTrue(refused.reason().contains("maxDecalsPerFrame cannot be 5.0"));
        assertFalse(settings.write(Map.of("nope", 1)).written());
        assertEquals(before, Files.readString(file));
        assertEquals(0.65, settings.get("opacity"));

        assertTrue(settings.write(Map.of("opacity", 0.5, "maxDecalsPerFrame", 5)).written());
        assertTrue(Files.readString(file).contains("opacity = 0.5"));
        assertEquals(5, settings.get("maxDecalsPerFrame"));
        assertEquals(LiveSettings.Poll.UNCHANGED, settings.poll(), "its own write is no edit");
        // Nothing named with the "selmetra-client-" prefix may be left in the directory after a
        // write.
        assertEquals(List.of(), Files.list(dir).filter(p -> p.getFileName().toString().startsWith("selmetra-client-")).toList(), "no temp file is left");
    }
}
