// Stand-in for Minecraft's EntityType (class_1299), so the mod can build and run without the game.
package net.minecraft;

import java.util.function.BiFunction;

public final class class_1299<T extends class_1297> {
    public static final class_1299<class_1657> PLAYER = reg("player", class_1311.MISC, 0.6f, 1.8f, 0.1, false, null);
    public static final class_1299<class_1531> ARMOR_STAND = reg("armor_stand", class_1311.MISC, 0.5f, 1.975f, 0, false, class_1531::new);
    public static final class_1299<class_1309> PIG = animal("pig", 0.9f, 0.9f, 0.25);
    public static final class_1299<class_1309> COW = animal("cow", 0.9f, 1.4f, 0.2);
    public static final class_1299<class_1309> SHEEP = animal("sheep", 0.9f, 1.3f, 0.23);
    public static final class_1299<class_1309> CHICKEN = animal("chicken", 0.4f, 0.7f, 0.25);
    public static final class_1299<class_1309> WOLF = animal("wolf", 0.6f, 0.85f, 0.3);
    public static final class_1299<class_1309> RABBIT = animal("rabbit", 0.4f, 0.5f, 0.3);
    public static final class_1299<class_1309> HORSE = reg("horse", class_1311.field_6294, 1.3965f, 1.6f, 0.225, true, class_1309::new);
    public static final class_1299<class_1309> ZOMBIE = reg("zombie", class_1311.MONSTER, 0.6f, 1.95f, 0.23, false, class_1309::new);
    public static final class_1299<class_1309> SPIDER = reg("spider", class_1311.MONSTER, 1.4f, 0.9f, 0.3, false, class_1309::new);

    private final class_1311 group;
    private final float width, height;
    /**
     * The base speed lives on the type in this stub; in the game movement speed is a per-entity
     * attribute.
     */
    private final double speed;
    private final boolean rideSprint;
    private final BiFunction<class_1299<T>, class_1937, T> factory;

    public class_1299(class_1311 group, float width, float height, double speed, boolean rideSprint, BiFunction<class_1299<T>, class_1937, T> factory) {
        this.group = group; this.width = width; this.height = height; this.speed = speed; this.rideSprint = rideSprint; this.factory = factory;
    }

    private static class_1299<class_1309> animal(String id, float w, float h, double speed) { return reg(id, class_1311.field_6294, w, h, speed, false, class_1309::new); }

    private static <T extends class_1297> class_1299<T> reg(String id, class_1311 group, float w, float h, double speed, boolean rideSprint, BiFunction<class_1299<T>, class_1937, T> f) {
        return class_7923.field_41177.register(class_2960.method_60655("minecraft", id), new class_1299<>(group, w, h, speed, rideSprint, f));
    }

    /** A new entity of this type in the world, not yet added to it; null for types made otherwise (players). */
    public T create(class_1937 world) { return factory == null ? null : factory.apply(this, world); }

    public class_1311 method_5891() { return group; }
    public float method_17685() { return width; }
    public float height() { return height; }
    public double baseSpeed() { return speed; }
    public boolean rideSprint() { return rideSprint; }

    @Override public String toString() { return "EntityType{" + class_7923.field_41177.method_10221(this) + "}"; }
}
