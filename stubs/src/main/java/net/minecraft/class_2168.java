// Stand-in for Minecraft's ServerCommandSource (class_2168), so the mod can build and run without the game.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

/**
 * This stub only holds these values, whereas Minecraft's version also offers accessors and checks
 * such as permission-level tests.
 */
public class class_2168 {
    public final class_2165 output;
    public final class_243 position;
    public final class_241 rotation;
    public final class_3218 world;
    public final int level;
    public final String name;
    public final class_2561 displayName;
    public final MinecraftServer server;
    public final class_1297 entity;

    public class_2168(class_2165 output, class_243 position, class_241 rotation, class_3218 world, int level,
            String name, class_2561 displayName, MinecraftServer server, class_1297 entity) {
        this.output = output; this.position = position; this.rotation = rotation; this.world = world; this.level = level;
        this.name = name; this.displayName = displayName; this.server = server; this.entity = entity;
    }
}
