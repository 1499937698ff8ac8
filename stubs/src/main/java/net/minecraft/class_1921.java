// Stand-in for Minecraft's RenderLayer (class_1921), so the mod can build and run without the game.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** A named way of drawing: vertex format, draw mode, buffer size, flags and render phases. */
public class class_1921 extends class_4668 {
    public final class_293 format;
    public final class_293.class_5596 mode;
    public final int bufferSize;
    public final boolean crumbling, translucent;
    public final class_4688 phases;

    private class_1921(String name, class_293 format, class_293.class_5596 mode, int bufferSize, boolean crumbling,
                       boolean translucent, class_4688 phases) {
        super(name);
        this.format = format; this.mode = mode; this.bufferSize = bufferSize;
        this.crumbling = crumbling; this.translucent = translucent; this.phases = phases;
    }

    public static class_1921 method_24049(String name, class_293 format, class_293.class_5596 mode, int bufferSize,
                                          boolean crumbling, boolean translucent, class_4688 phases) {
        return new class_1921(name, format, mode, bufferSize, crumbling, translucent, phases);
    }

    /**
     * Nothing in this stub applies these phases when drawing, as Minecraft's render layers do.
     */
    public static final class class_4688 {
        public final List<class_4668> phases;
        public final boolean outline;

        private class_4688(List<class_4668> phases, boolean outline) { this.phases = phases; this.outline = outline; }

        public static class_4689 method_23598() { return new class_4689(); }

        public static class class_4689 {
            private final List<class_4668> phases = new ArrayList<>();

            /**
             * Phases pile up in call order, so setting one kind twice keeps both, whereas
             * Minecraft's builder keeps only the last value of each kind.
             */
            private class_4689 add(class_4668 p) { phases.add(p); return this; }

            public class_4689 method_34578(class_4668.class_5942 p) { return add(p); }
            public class_4689 method_34577(class_4668.class_5939 p) { return add(p); }
            public class_4689 method_23615(class_4668.class_4685 p) { return add(p); }
            public class_4689 method_23603(class_4668.class_4671 p) { return add(p); }
            public class_4689 method_23604(class_4668.class_4672 p) { return add(p); }
            public class_4689 method_23616(class_4668.class_4686 p) { return add(p); }
            public class_4689 method_23608(class_4668.class_4676 p) { return add(p); }

            public class_4688 method_23617(boolean outline) { return new class_4688(List.copyOf(phases), outline); }
        }
    }
}
