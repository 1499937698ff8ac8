// Stand-in for Minecraft's Text (class_2561), so the mod can build and run without the game.
package net.minecraft;

import com.mojang.brigadier.Message;

public interface class_2561 extends Message, class_5348 {
    static class_5250 method_43471(String key) { return new class_5250(null, key, new Object[0]); }          // translatable
    static class_5250 method_43469(String key, Object... args) { return new class_5250(null, key, args); }  // translatable with args
    static class_5250 method_43470(String literal) { return new class_5250(literal, null, new Object[0]); } // literal

    default class_5250 method_27661() { return class_5250.copyOf(this); } // a copy that can be changed
}
