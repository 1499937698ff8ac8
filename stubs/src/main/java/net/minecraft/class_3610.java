// Stand-in for Minecraft's FluidState (class_3610), so the mod can build and run without the game.
package net.minecraft;

public class class_3610 {
    public static final class_3610 EMPTY = new class_3610("empty"), WATER = new class_3610("water"), LAVA = new class_3610("lava");
    public final String fluid;

    private class_3610(String fluid) { this.fluid = fluid; }

    public boolean method_15769() { return this == EMPTY; }

    @Override public String toString() { return "FluidState{" + fluid + "}"; }
}
