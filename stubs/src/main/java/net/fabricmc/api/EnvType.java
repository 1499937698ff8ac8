// Stand-in for Fabric Loader's environment type, so the mod can build and run without the game.
package net.fabricmc.api;

public enum EnvType { CLIENT, SERVER }
