// Stand-in for Fabric API's key binding helper (fabric-key-binding-api-v1), so the mod can build and run without the game.
// Keeps the registered key bindings and the key each one is bound to (set by the options code).
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_304;
import net.minecraft.class_3675;

public final class KeyBindingHelper {
    private KeyBindingHelper() {}

    private static final List<class_304> BINDINGS = new ArrayList<>();
    private static final Map<class_304, class_3675.class_306> BOUND = new ConcurrentHashMap<>();

    public static synchronized class_304 registerKeyBinding(class_304 binding) {
        if (BINDINGS.contains(binding)) throw new IllegalArgumentException("Key binding " + binding + " is already registered");
        BINDINGS.add(binding);
        return binding;
    }

    /** The key the binding is bound to now, or null while unbound. */
    public static class_3675.class_306 getBoundKeyOf(class_304 binding) {
        return BOUND.get(binding);
    }

    /** Stand-in surface for the options code: binds (or with null unbinds) a binding. */
    public static void bind(class_304 binding, class_3675.class_306 key) {
        if (key == null) BOUND.remove(binding); else BOUND.put(binding, key);
    }

    public static synchronized List<class_304> keyBindings() {
        return List.copyOf(BINDINGS);
    }
}
