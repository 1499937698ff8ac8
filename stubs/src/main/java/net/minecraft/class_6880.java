// Stand-in for Minecraft's RegistryEntry (class_6880), so the mod can build and run without the game.
package net.minecraft;

public interface class_6880<T> {
    T comp_349();

    static <T> class_6880<T> of(T value) {
        return new class_6880<>() {
            @Override public T comp_349() { return value; }
            @Override public String toString() { return "Direct{" + value + "}"; }
        };
    }
}
