// Stand-in for Minecraft's LivingEntity (class_1309), so the mod can build and run without the game.
package net.minecraft;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class class_1309 extends class_1297 {
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private final Map<class_6880<class_1291>, Integer> effects = new HashMap<>();
    private final Map<class_6880<class_1320>, Double> attributes = new HashMap<>();
    protected float health = 20, scale = 1;
    protected boolean baby, fallFlying, climbing;

    public class_1309(class_1299<?> type, class_1937 world) {
        super(type, world);
        attributes.put(class_5134.field_23719, type.baseSpeed());
    }

    public class_1799 method_6118(class_1304 slot) { return equipment.getOrDefault(slot, class_1799.EMPTY); }
    public void equip(class_1304 slot, class_1799 stack) { equipment.put(slot, stack); }
    /** The slot a worn stack goes in: an equipment item's own slot, else the main hand. */
    public final class_1304 method_32326(class_1799 stack) { return stack.item() instanceof class_5151 worn ? worn.method_7685() : class_1304.MAINHAND; }

    /**
     * Nothing in this stub ever adds to the effects map, so this gives false for every effect.
     */
    public boolean method_6059(class_6880<class_1291> effect) { return effects.containsKey(effect); }

    /**
     * An attribute this entity never received gives its fallback in this stub, whereas Minecraft
     * throws for an attribute missing from the entity.
     */
    public double method_45325(class_6880<class_1320> attribute) { return attributes.getOrDefault(attribute, attribute.comp_349().fallback); }

    public boolean method_6109() { return baby; }                // baby
    public float method_17825() { return scale; }                // scale
    public boolean method_6128() { return fallFlying; }          // gliding
    public boolean method_6101() { return climbing; }            // climbing

    @Override public float method_17681() { return super.method_17681() * scale * (baby ? 0.5f : 1); }
    @Override public float method_17682() { return super.method_17682() * scale * (baby ? 0.5f : 1); }
    @Override public boolean method_5805() { return super.method_5805() && health > 0; }

    @Override public void method_5773() {
        super.method_5773();
        effects.replaceAll((e, t) -> t - 1);
        effects.values().removeIf(t -> t <= 0);
    }
}
