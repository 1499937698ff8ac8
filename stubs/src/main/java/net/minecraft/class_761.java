// Stand-in for Minecraft's WorldRenderer (class_761), so the mod can build and run without the game.
package net.minecraft;

public final class class_761 {
    private class_761() {}

    /** The packed light at a position of the view. */
    public static int method_23794(class_1920 view, class_2338 pos) {
        return class_765.method_23687(view.lightBlock(pos), view.lightSky(pos));
    }
}
