// Stand-in for Minecraft's MinecraftClient (class_310), so the mod can build and run without the game.
package net.minecraft;

/** The client singleton: what is loaded (world, player, options, screen) and its renderers and managers. */
public class class_310 extends class_1255<Runnable> {
    private static class_310 instance;
    public class_315 field_1690;
    public class_638 field_1687;
    public class_746 field_1724;
    public class_437 field_1755;
    public final class_327 field_1772 = new class_327();
    public final class_1092 models = new class_1092();
    public final class_918 items = new class_918();
    public final class_4599 buffers = new class_4599();
    public final class_324 colors = new class_324();
    public final class_374 toasts = new class_374();
    public class_634 connection;
    public class_1132 server;
    public boolean paused;
    /** The scaled window size screens are laid out in. */
    public int width = 480, height = 270;

    public class_310() { instance = this; }

    public static class_310 method_1551() { return instance; }

    public class_1092 method_1554() { return models; }

    public class_918 method_1480() { return items; }

    public class_634 method_1562() { return connection; }

    public boolean method_1493() { return paused; }

    public class_4599 method_22940() { return buffers; }

    public class_324 method_1505() { return colors; }

    public class_374 method_1566() { return toasts; }

    public class_1132 method_1576() { return server; }

    /** Shows a screen (null closes it): the screen is built for the current window size. */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.init(this, width, height);
    }
}
