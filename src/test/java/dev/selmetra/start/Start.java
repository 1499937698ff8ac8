package dev.selmetra.start;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The real start (standin.Launch: the mod's mixins applied, its entrypoints called) as a subprocess, driven a line at a time. */
final class Start implements AutoCloseable {
    private final Process process;
    private final StringBuffer out = new StringBuffer();
    private final Thread reader;
    private final Writer in;
    private int seen, syncs;

    Start(Path dir, String... options) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "standin.Launch", "--dir", dir.toString()));
        command.addAll(List.of(options));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8)).lines()
                .forEach(line -> out.append(line).append('\n')));
        reader.setDaemon(true);
        reader.start();
        in = process.outputWriter(UTF_8);
    }

    /** Sends the lines; returns what the game printed until it had handled them all (a comment line it echoes marks the end). */
    String run(String... lines) throws IOException {
        String sync = "# sync " + ++syncs;
        for (String line : lines) in.write(line + "\n");
        in.write(sync + "\n");
        in.flush();
        return until("> " + sync);
    }

    private String until(String text) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        int at;
        while ((at = out.indexOf(text, seen)) < 0) {
            if (System.nanoTime() > end || !process.isAlive() && !reader.isAlive()) fail("No '" + text + "' in:\n" + out.substring(seen));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        String got = out.substring(seen, at);
        seen = at + text.length();
        return got;
    }

    /** Sends stop; returns the rest of the output and the exit code. */
    String stop() throws Exception {
        in.write("stop\n");
        in.flush();
        if (!process.waitFor(60, TimeUnit.SECONDS)) fail("The game did not stop:\n" + out);
        reader.join(10_000);
        return out.substring(seen) + "exit " + process.exitValue();
    }

    @Override public void close() { process.destroyForcibly(); }

    /** The last status line ([tick N] store ... | sent: ... | client: ...) in the output. */
    static String status(String output) {
        String[] lines = output.split("\n");
        for (int i = lines.length - 1; i >= 0; i--) if (lines[i].startsWith("[tick ")) return lines[i];
        return fail("No status line in:\n" + output);
    }

    /** The number the regex's group captures in the store part of the last status line (0 when absent). */
    static int stored(String output, String regex) {
        String store = status(output).split(" \\| ")[0];
        Matcher m = Pattern.compile(regex).matcher(store);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    static int prints(String output) { return stored(output, "(\\d+) prints"); }

    /** The id the game gave the entity it spawned last. */
    static String spawned(String output) {
        Matcher m = Pattern.compile("Spawned \\S+ id (\\d+)").matcher(output);
        String id = null;
        while (m.find()) id = m.group(1);
        return id != null ? id : fail("Nothing spawned in:\n" + output);
    }

    /** The server settings file the game seeds each new world's file from. */
    static void defaults(Path dir, String toml) throws IOException {
        Files.createDirectories(dir.resolve("defaultconfigs"));
        Files.writeString(dir.resolve("defaultconfigs/selmetra-server.toml"), toml);
    }
}
