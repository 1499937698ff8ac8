// Stand-in for Fabric API's key binding helper (fabric-key-binding-api-v1), so the mod can build and run without the game.
// Keeps the registered key bindings; with no options screen, each stays bound to its default key.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_304;
import net.minecraft.class_3675;

public final class KeyBindingHelper {
    private KeyBindingHelper() {}

    private static final List<class_304> BINDINGS = new ArrayList<>();

    public static synchronized class_304 registerKeyBinding(class_304 binding) {
        if (BINDINGS.contains(binding)) throw new IllegalArgumentException("Key binding " + binding + " is already registered");
        BINDINGS.add(binding);
        return binding;
    }

    /** The key the binding is bound to: its default key. */
    public static class_3675.class_306 getBoundKeyOf(class_304 binding) {
        return binding.defaultKey;
    }
}
