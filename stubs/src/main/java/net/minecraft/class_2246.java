// Stand-in for Minecraft's Blocks (class_2246), so the mod can build and run without the game.
package net.minecraft;

/**
 * Each block here has one state, so slab type, snow layers or fluid level can't vary as they do in
 * Minecraft.
 */
public class class_2246 {
    public static final class_2248 AIR = reg("air", class_265.EMPTY, class_265.EMPTY, class_3610.EMPTY, 0);
    public static final class_2248 STONE = solid("stone", 0x707070);
    public static final class_2248 GRASS_BLOCK = solid("grass_block", 0x7FB238);
    public static final class_2248 DIRT = solid("dirt", 0x976D4D);
    public static final class_2248 COARSE_DIRT = solid("coarse_dirt", 0x976D4D);
    public static final class_2248 PODZOL = solid("podzol", 0x815631);
    public static final class_2248 DIRT_PATH = reg("dirt_path", class_265.box(0, 0, 0, 1, 15 / 16.0, 1), null, class_3610.EMPTY, 0x976D4D);
    public static final class_2248 MUD = reg("mud", class_265.FULL, class_265.box(0, 0, 0, 1, 14 / 16.0, 1), class_3610.EMPTY, 0x575C5E);
    public static final class_2248 SAND = solid("sand", 0xF7E9A3);
    public static final class_2248 RED_SAND = solid("red_sand", 0xD87F33);
    public static final class_2248 GRAVEL = solid("gravel", 0x707070);
    public static final class_2248 CLAY = solid("clay", 0xA4A8B8);
    public static final class_2248 SNOW_BLOCK = solid("snow_block", 0xFFFFFF);
    /** A one-layer snow cover: a thin outline and no collision. */
    public static final class_2248 field_10477 = reg("snow", class_265.box(0, 0, 0, 1, 2 / 16.0, 1), class_265.EMPTY, class_3610.EMPTY, 0xFFFFFF);
    /**
     * Only the bottom-slab shape exists here; Minecraft's slab also has top and double states.
     */
    public static final class_2248 OAK_SLAB = reg("oak_slab", class_265.box(0, 0, 0, 1, 0.5, 1), null, class_3610.EMPTY, 0x8F7748);
    public static final class_2248 SHORT_GRASS = reg("short_grass", class_265.box(2 / 16.0, 0, 2 / 16.0, 14 / 16.0, 13 / 16.0, 14 / 16.0), class_265.EMPTY, class_3610.EMPTY, 0x7FB238);
    public static final class_2248 WATER = reg("water", class_265.EMPTY, class_265.EMPTY, class_3610.WATER, 0x4040FF);
    public static final class_2248 LAVA = reg("lava", class_265.EMPTY, class_265.EMPTY, class_3610.LAVA, 0xFF0000);

    private static class_2248 solid(String id, int color) { return reg(id, class_265.FULL, null, class_3610.EMPTY, color); }

    /** A null collision shape means the same as the outline. */
    private static class_2248 reg(String id, class_265 outline, class_265 collision, class_3610 fluid, int color) {
        return class_7923.field_41175.register(class_2960.method_60655("minecraft", id),
                new class_2248(outline, collision == null ? outline : collision, fluid, new class_3620(color)));
    }
}
