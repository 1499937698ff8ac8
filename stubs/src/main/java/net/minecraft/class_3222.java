// Stand-in for Minecraft's ServerPlayerEntity (class_3222), so the mod can build and run without the game.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    public final MinecraftServer server;
    public class_3244 field_13987; // its play connection

    public class_3222(MinecraftServer server, class_3218 world, GameProfile profile) {
        super(world, profile);
        this.server = server;
    }

    public class_3218 serverWorld() { return (class_3218) world; }
}
