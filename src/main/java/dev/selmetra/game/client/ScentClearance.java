/*
 * Caches block collision data for one world and one client tick, so that ScentLine.clear can test
 * a path against block shapes through the Surface callback spans. Each call to clear compares its
 * world and tick with the stored ones, and any change wipes the three caches and the read counter
 * before anything else runs. spans combines per-chunk load results with per-block box lists. It
 * returns null, meaning the answer is unknown, when a column's chunk is unloaded or when more than
 * BUDGET uncached block reads have been made in the current tick.
 */
package dev.selmetra.game.client;

import dev.selmetra.common.ScentLine;

import it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_265;
import net.minecraft.class_2806;
import net.minecraft.class_638;

final class ScentClearance implements ScentLine.Surface {
    /**
     * Counts only uncached block reads per tick. Once it is exceeded, every further uncached read
     * returns null until the tick or world changes.
     */
    private static final int BUDGET = 4096;

    private class_638 level;
    private long tick = Long.MIN_VALUE;
    private int reads;
    private final Long2ObjectOpenHashMap<List<class_238>> blocks = new Long2ObjectOpenHashMap<>();
    private final Long2BooleanOpenHashMap chunks = new Long2BooleanOpenHashMap();
    /**
     * Holds one cleared result per step key. It is reused only while the same input path comes
     * back for that step.
     */
    private final Long2ObjectOpenHashMap<Cleared> paths = new Long2ObjectOpenHashMap<>();

    private record Cleared(ScentLine.Path input, ScentLine.Path output) {}

    /**
     * Setting level to null makes the next clear call see a new world, so it also restarts the
     * read counter and tick.
     */
    void reset() {
        level = null;
        blocks.clear();
        chunks.clear();
        paths.clear();
    }

    ScentLine.Path clear(class_638 world, long clientTick, long step, ScentLine.Path path) {
        if (path == null) return null;
        if (world != level || clientTick != tick) {
            level = world;
            tick = clientTick;
            reads = 0;
            blocks.clear();
            chunks.clear();
            paths.clear();
        }
        var hit = paths.get(step);
        // A different path under the same step misses here and overwrites the entry below.
        if (hit != null && hit.input().equals(path)) return hit.output();
        var out = ScentLine.clear(path, this);
        paths.put(step, new Cleared(path, out));
        return out;
    }

    @Override
    public List<ScentLine.Span> spans(double x0, double z0, double x1, double z1,
            double radius, double floor, double ceiling) {
        // Widens the segment's x/z bounds by radius on every side, so x0=1.2, x1=3.7, radius 0.5
        // gives 0.7..4.2 and the scan covers block columns 0 through 4.
        double minX = Math.min(x0, x1) - radius, maxX = Math.max(x0, x1) + radius;
        double minZ = Math.min(z0, z1) - radius, maxZ = Math.max(z0, z1) + radius;
        // Starts one block below the floor so a shape that rises above its own block from
        // underneath is still seen. It is clamped by the level bound from method_31607.
        int bottom = Math.max(level.method_31607(), (int) Math.floor(floor) - 1);
        int top = Math.min(level.method_31600() - 1, (int) Math.floor(ceiling));
        var out = new ArrayList<ScentLine.Span>();
        for (int x = (int) Math.floor(minX); x <= (int) Math.floor(maxX); x++)
            for (int z = (int) Math.floor(minZ); z <= (int) Math.floor(maxZ); z++) {
                // One unreadable column or block makes the whole result null rather than a partial
                // span list.
                if (!loaded(x, z)) return null;
                for (int y = bottom; y <= top; y++) {
                    var boxes = boxes(x, y, z);
                    if (boxes == null) return null;
                    // Overlap is strict on all six sides, so a box that only touches the widened
                    // rectangle, the floor or the ceiling is skipped. The span keeps the box's
                    // lower and upper y.
                    for (var box : boxes)
                        if (!(box.field_1320 <= minX || box.field_1323 >= maxX || box.field_1324 <= minZ
                                || box.field_1321 >= maxZ || box.field_1325 <= floor || box.field_1322 >= ceiling))
                            out.add(new ScentLine.Span(box.field_1322, box.field_1325));
                }
            }
        return out;
    }

    private boolean loaded(int x, int z) {
        // The shift by 4 is arithmetic, so negative block coordinates map correctly, with x=-1
        // falling in chunk -1.
        long key = class_1923.method_8331(x >> 4, z >> 4);
        if (chunks.containsKey(key)) return chunks.get(key);
        boolean loaded = level.method_2935().method_2857(x >> 4, z >> 4, class_2806.field_12803, false) != null;
        chunks.put(key, loaded);
        return loaded;
    }

    private List<class_238> boxes(int x, int y, int z) {
        long key = class_2338.method_10064(x, y, z);
        var cached = blocks.get(key);
        if (cached != null) return cached;
        // A refused read is not cached, and the counter keeps rising, so it never lets later reads
        // through in the same tick.
        if (++reads > BUDGET) return null;
        var pos = new class_2338(x, y, z);
        class_265 shape = level.method_8320(pos).method_26220(level, pos);
        // An empty shape is stored as an empty list so it is cached too. Other boxes are offset by
        // the block position into world coordinates.
        var out = shape.method_1110() ? List.<class_238>of()
                : shape.method_1090().stream().map(b -> b.method_989(x, y, z)).toList();
        blocks.put(key, out);
        return out;
    }
}
