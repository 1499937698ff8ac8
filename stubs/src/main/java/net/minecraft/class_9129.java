// Stand-in for Minecraft's RegistryByteBuf (class_9129), so the mod can build and run without the game.
package net.minecraft;

/** A byte buffer that also carries the connection's registries. */
public class class_9129 extends class_2540 {
    private final class_5455 registries;

    public class_9129(class_5455 registries) { this.registries = registries; }
    public class_9129(byte[] bytes, class_5455 registries) { super(bytes); this.registries = registries; }

    public class_5455 registries() { return registries; }
}
