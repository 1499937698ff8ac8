/*
 * Holds the one render type that SelmetraFabricClient.printsRenderType hands to the shared client
 * code for printed footprints; it is built once when this class loads and reused by every print
 * draw.
 */
package dev.selmetra.fabric.client;

import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_4668;

/**
 * The Fabric render type the printed footprints draw with.
 */
public final class SelmetraFabricRenderTypes {

    /**
     * Static holder only, so it is never instantiated.
     */
    private SelmetraFabricRenderTypes() {}

    /**
     * Every caller shares this single instance, so any change to the state settings chained below
     * affects all footprint drawing at once.
     */
    public static final class_1921 PRINTS = class_1921.method_24049("selmetra_prints", class_290.field_21468,
            class_293.class_5596.field_27382, 1536, false, true,
            class_1921.class_4688.method_23598()
                    .method_34578(class_4668.field_29416)
                    .method_34577(class_4668.field_21378)
                    .method_23615(class_4668.field_21370)
                    .method_23603(class_4668.field_21345)
                    .method_23604(class_4668.field_21348)
                    .method_23616(class_4668.field_21350)
                    .method_23608(class_4668.field_21383)
                    .method_23617(false));
}
