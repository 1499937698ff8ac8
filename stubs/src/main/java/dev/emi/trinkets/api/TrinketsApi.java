// Stand-in for Trinkets' API entry, so the mod can build and run without the game.
// As in Trinkets, an entity has the slots that data/trinkets/entities/*.json give its type, and a slot
// "group/slot" takes only the items in the item tag trinkets:group/slot.
package dev.emi.trinkets.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public final class TrinketsApi {
    private TrinketsApi() {}

    /** The slots of each entity type, from the last data load. */
    private static volatile Map<class_2960, Set<String>> slots = Map.of();
    /** Each entity's filled slots, by its UUID (the client's copy of the player shares the server's). */
    private static final Map<UUID, Map<SlotReference, class_1799>> HELD = new ConcurrentHashMap<>();

    public static Optional<TrinketComponent> getTrinketComponent(class_1309 entity) {
        return Optional.of(HELD.getOrDefault(entity.method_5667(), Map.of())::forEach);
    }

    /** Launcher surface, Trinkets' data load: which slots each entity type has. */
    public static void reload(class_3300 data) {
        Map<class_2960, Set<String>> read = new HashMap<>();
        data.findAll("entities", id -> id.namespace().equals("trinkets") && id.path().endsWith(".json")).forEach((file, copies) -> {
            for (class_3298 copy : copies) {
                try (var in = new InputStreamReader(copy.method_14482(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                    for (JsonElement entity : json.getAsJsonArray("entities"))
                        for (JsonElement slot : json.getAsJsonArray("slots"))
                            read.computeIfAbsent(class_2960.method_60654(entity.getAsString()), k -> new HashSet<>()).add(slot.getAsString());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        });
        slots = Map.copyOf(read);
    }

    /**
     * Launcher surface, the inventory screen: puts the stack in the entity's slot ("group/slot"), or empties it.
     * False, and nothing changes, when the entity's type has no such slot or the item is not in the slot's tag.
     */
    public static boolean equip(class_1309 entity, String slot, class_1799 stack) {
        if (!slots.getOrDefault(class_7923.field_41177.method_10221(entity.method_5864()), Set.of()).contains(slot)) return false;
        class_6862<class_1792> tag = class_6862.method_40092(class_7924.field_41197, class_2960.method_60655("trinkets", slot));
        if (!stack.isEmpty() && !class_7923.field_41178.isIn(tag, stack.item())) return false;
        String[] names = slot.split("/", 2);
        SlotReference ref = new SlotReference(names[0], names[1], 0);
        HELD.compute(entity.method_5667(), (uuid, old) -> {
            Map<SlotReference, class_1799> held = new HashMap<>(old == null ? Map.of() : old);
            if (stack.isEmpty()) held.remove(ref);
            else held.put(ref, stack);
            return Map.copyOf(held);
        });
        return true;
    }
}
