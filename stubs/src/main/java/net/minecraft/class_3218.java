// Stand-in for Minecraft's ServerWorld (class_3218), so the mod can build and run without the game.
package net.minecraft;

import java.util.List;
import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    public class_3218(MinecraftServer server, class_5321<class_1937> key) { super(key, false, server, null); }

    public List<class_3222> method_18456() {
        return entities().stream().filter(e -> e instanceof class_3222).map(e -> (class_3222) e).toList();
    }

    @Override protected void tickEntity(class_1297 entity) { method_18762(entity); }

    /** Ticks one entity that rides nothing (the mixin hooks the method_5773 call), then its passengers. */
    public void method_18762(class_1297 entity) {
        entity.method_5773();
        tickPassengers(entity);
    }
}
