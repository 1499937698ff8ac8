// Stand-in for Minecraft's IntegratedServer (class_1132), so the mod can build and run without the game.
package net.minecraft;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

/** The server a client runs for its own single-player world. */
public class class_1132 extends MinecraftServer {
    public class_1132(Path saveDir) { super(saveDir); }
}
