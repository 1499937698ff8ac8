// Stand-in for Minecraft's CommandRegistryAccess (class_7157), so the mod can build and run without the game.
package net.minecraft;

public interface class_7157 {
}
