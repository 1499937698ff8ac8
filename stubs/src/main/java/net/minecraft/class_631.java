// Stand-in for Minecraft's ClientChunkManager (class_631), so the mod can build and run without the game.
package net.minecraft;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

/** The client's chunks: a chunk is there while its world has it loaded. */
public class class_631 {
    private final class_638 world;
    private final Long2ObjectOpenHashMap<class_2818> chunks = new Long2ObjectOpenHashMap<>();

    public class_631(class_638 world) { this.world = world; }

    /** The loaded chunk at chunk coordinates, or null (nothing is ever created here). */
    public class_2818 method_2857(int cx, int cz, class_2806 status, boolean create) {
        if (!world.isChunkLoaded(cx, cz)) return null;
        return chunks.computeIfAbsent(class_1923.method_8331(cx, cz), k -> new class_2818(world, new class_1923(cx, cz)));
    }
}
