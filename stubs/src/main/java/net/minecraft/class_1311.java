// Stand-in for Minecraft's SpawnGroup (class_1311), so the mod can build and run without the game.
package net.minecraft;

/** Spawn groups: MONSTER and MISC, plus the six animal-like ones the mod names. */
public enum class_1311 { MONSTER, field_6294, field_6303, field_6300, field_24460, field_30092, field_34447, MISC }
