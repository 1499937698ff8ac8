// Stand-in for Minecraft's NavigationDirection (class_8028), so the mod can build and run without the game.
package net.minecraft;

public enum class_8028 { UP, DOWN, LEFT, RIGHT }
