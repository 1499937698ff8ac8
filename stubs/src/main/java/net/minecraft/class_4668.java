// Stand-in for Minecraft's RenderPhase (class_4668), so the mod can build and run without the game.
package net.minecraft;

/** A named piece of render state; the layer builder collects them. */
public abstract class class_4668 {
    public final String name;

    /**
     * Only a name is kept here, whereas the game's render phases also carry actions that set up
     * and clear render state.
     */
    protected class_4668(String name) { this.name = name; }

    @Override public String toString() { return name; }

    public static final class_5942 field_29416 = new class_5942("field_29416");
    public static final class_5939 field_21378 = new class_5939("field_21378");
    public static final class_4685 field_21370 = new class_4685("field_21370");
    public static final class_4671 field_21345 = new class_4671("field_21345");
    public static final class_4672 field_21348 = new class_4672("field_21348");
    public static final class_4686 field_21350 = new class_4686("field_21350");
    public static final class_4676 field_21383 = new class_4676("field_21383");

    public static class class_4671 extends class_4668 { public class_4671(String n) { super(n); } }
    public static class class_4672 extends class_4668 { public class_4672(String n) { super(n); } }
    public static class class_4676 extends class_4668 { public class_4676(String n) { super(n); } }
    public static class class_4685 extends class_4668 { public class_4685(String n) { super(n); } }
    public static class class_4686 extends class_4668 { public class_4686(String n) { super(n); } }
    public static class class_5939 extends class_4668 { public class_5939(String n) { super(n); } }
    public static class class_5942 extends class_4668 { public class_5942(String n) { super(n); } }
}
