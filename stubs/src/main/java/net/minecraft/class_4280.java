// Stand-in for Minecraft's AlwaysSelectedEntryListWidget (class_4280), so the mod can build and run without the game.
package net.minecraft;

/** A list whose rows are picked as a whole; the selected row is outlined. */
public abstract class class_4280<E extends class_4280.class_4281<E>> extends class_350<E> {
    public class_4280(class_310 client, int width, int height, int y, int itemHeight) {
        super(client, width, height, y, itemHeight);
    }

    public abstract static class class_4281<E extends class_4281<E>> extends class_350.class_351<E> {
        public class_4281() {}

        public abstract class_2561 method_37006();

        @Override public boolean method_25402(double x, double y, int button) { return true; }
    }
}
