// Stand-in for Minecraft's Registries (class_7923), so the mod can build and run without the game.
package net.minecraft;

public class class_7923 {
    public static final class_2378.Simple<class_2378<?>> ROOT = new class_2378.Simple<>(class_5321.ofRegistry(class_2960.method_60655("minecraft", "root")), null);
    public static final class_2378<? extends class_2378<?>> field_41167 = ROOT;
    public static final class_2378.Simple<class_2248> field_41175 = add(class_7924.field_41254, "air");
    public static final class_2378.Simple<class_1299<?>> field_41177 = add(class_7924.ENTITY_TYPE, "pig");
    public static final class_2378.Simple<class_1792> field_41178 = add(class_7924.field_41197, "air");

    static {
        // Fill the built-in blocks and entity types (a no-op while they are already initialising).
        for (String c : new String[]{"net.minecraft.class_2246", "net.minecraft.class_1299"}) {
            try { Class.forName(c, true, class_7923.class.getClassLoader()); } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
        }
    }

    private static <T> class_2378.Simple<T> add(class_5321<class_2378<T>> key, String fallback) {
        return ROOT.register(key.method_29177(), new class_2378.Simple<>(key, class_2960.method_60655("minecraft", fallback)));
    }

    /** Freezes every built-in registry; later registrations throw IllegalStateException. */
    public static void freeze() {
        for (class_2960 id : ROOT.ids()) ROOT.method_10223(id).freeze();
        ROOT.freeze();
    }
}
