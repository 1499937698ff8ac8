// Stand-in for Trinkets' API entry, so the mod can build and run without the game.
package dev.emi.trinkets.api;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.class_1309;

public final class TrinketsApi {
    private TrinketsApi() {}

    /** Launcher hook: the trinket component of an entity, or null when it has none. */
    public static volatile Function<class_1309, TrinketComponent> components;

    public static Optional<TrinketComponent> getTrinketComponent(class_1309 entity) {
        Function<class_1309, TrinketComponent> hook = components;
        return hook == null ? Optional.empty() : Optional.ofNullable(hook.apply(entity));
    }
}
