// Stand-in for Minecraft's EquipmentSlot (class_1304), so the mod can build and run without the game.
package net.minecraft;

public enum class_1304 { MAINHAND, OFFHAND, FEET, LEGS, CHEST, field_6169 } // field_6169 = head
