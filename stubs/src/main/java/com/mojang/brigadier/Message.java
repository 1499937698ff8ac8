// Stand-in for brigadier's message, so the mod can build and run without the game.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
