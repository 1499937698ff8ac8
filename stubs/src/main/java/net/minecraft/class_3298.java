// Stand-in for Minecraft's Resource (class_3298), so the mod can build and run without the game.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** One file of one pack. */
public class class_3298 {
    private final String pack;
    private final Path file;

    public class_3298(String pack, Path file) { this.pack = pack; this.file = file; }

    public InputStream method_14482() throws IOException { return Files.newInputStream(file); }
    public String pack() { return pack; }

    @Override public String toString() { return pack + ":" + file; }
}
