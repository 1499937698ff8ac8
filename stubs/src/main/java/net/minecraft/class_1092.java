// Stand-in for Minecraft's BakedModelManager (class_1092), so the mod can build and run without the game.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** The baked models by id; an id nobody asked to bake gives the missing model. */
public class class_1092 {
    public record Baked(class_2960 id) implements class_1087 {}

    public static final class_1087 MISSING = new Baked(null);
    private final Map<class_2960, class_1087> models = new HashMap<>();

    public void bake(class_2960 id) { models.put(id, new Baked(id)); }

    public class_1087 getModel(class_2960 id) { return models.getOrDefault(id, MISSING); }
}
