// Stand-in for Minecraft's DynamicRegistryManager (class_5455), so the mod can build and run without the game.
package net.minecraft;

/** The registries a connection shares; here the built-in ones. */
public interface class_5455 {
    class_5455 BUILT_IN = new class_5455() {};

    default class_2378<?> registry(class_2960 id) { return class_7923.ROOT.method_10223(id); }
}
