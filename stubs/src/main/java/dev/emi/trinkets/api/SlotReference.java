// Stand-in for Trinkets' slot reference, so the mod can build and run without the game.
package dev.emi.trinkets.api;

/** One trinket slot: its group and slot names (e.g. "head", "hat") and the index within the slot. */
public record SlotReference(String group, String slot, int index) {}
