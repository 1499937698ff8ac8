// Stand-in for Minecraft's RegistryKeys (class_7924), so the mod can build and run without the game.
package net.minecraft;

public class class_7924 {
    public static final class_5321<class_2378<class_2248>> field_41254 = key("block");
    public static final class_5321<class_2378<class_1937>> field_41223 = key("dimension");
    public static final class_5321<class_2378<class_1792>> field_41197 = key("item");
    public static final class_5321<class_2378<class_1299<?>>> ENTITY_TYPE = key("entity_type");
    public static final class_5321<class_2378<class_1761>> ITEM_GROUP = key("item_group");

    private static <T> class_5321<class_2378<T>> key(String name) { return class_5321.ofRegistry(class_2960.method_60655("minecraft", name)); }
}
