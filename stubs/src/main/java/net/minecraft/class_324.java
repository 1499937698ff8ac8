// Stand-in for Minecraft's BlockColors (class_324), so the mod can build and run without the game.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_324 {
    /** Tint colour per block; blocks without one give -1. */
    public final Map<class_2248, Integer> tints = new HashMap<>();

    public int method_1697(class_2680 state, class_1920 view, class_2338 pos, int tintIndex) {
        return tints.getOrDefault(state.method_26204(), -1);
    }
}
