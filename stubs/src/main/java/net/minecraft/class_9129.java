// Stand-in for Minecraft's RegistryByteBuf (class_9129), so the mod can build and run without the game.
package net.minecraft;

import io.netty.buffer.ByteBuf;

/** A byte buffer that also carries the connection's registries. */
public class class_9129 extends class_2540 {
    private final class_5455 registries;

    public class_9129(ByteBuf parent, class_5455 registries) { super(parent); this.registries = registries; }
}
