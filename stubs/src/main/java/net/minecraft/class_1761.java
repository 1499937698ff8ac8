// Stand-in for Minecraft's ItemGroup (class_1761), so the mod can build and run without the game.
package net.minecraft;

public class class_1761 {
    public final class_2561 name;

    public class_1761(class_2561 name) { this.name = name; }

    /** ItemGroup.Entries: where a group's stacks are added. */
    public interface class_7704 {
        void method_45421(class_1935 item);
    }
}
