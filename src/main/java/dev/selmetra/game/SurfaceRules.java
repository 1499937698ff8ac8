package dev.selmetra.game;

import dev.selmetra.common.SurfacePolicy;
import dev.selmetra.common.settings.ServerSettings;

import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/// Decides which blocks take tracks: blocks without fluid that are either in
/// the track_surfaces tag (when the policy uses it) or on the policy's list.
public final class SurfaceRules {
    public static final class_6862<class_2248> TRACK_SURFACES =
            class_6862.method_40092(class_7924.field_41254, class_2960.method_60655("selmetra", "track_surfaces"));

    /// Replaces the platform's policy while set; null means use the platform's.
    static volatile SurfacePolicy testPolicy;

    private SurfaceRules() {}

    public static SurfacePolicy policy() {
        var override = testPolicy;
        return override != null ? override : SelmetraPlatform.get().surfacePolicy();
    }

    /**
     * While testPolicy is set, the settings carry it too, so settings() and policy() agree. All
     * other values still come from the platform.
     */
    public static ServerSettings settings() {
        var override = testPolicy;
        var settings = SelmetraPlatform.get().serverSettings();
        return override != null ? settings.withPolicy(override) : settings;
    }

    /// Whether the block takes tracks under the current policy.
    public static boolean allows(class_2680 state) {
        return allows(state, policy());
    }

    /// allows against an explicit policy, without touching the global one.
    public static boolean allows(class_2680 state, SurfacePolicy policy) {
        // A state with fluid is refused first, even if it is tagged or listed. The tag counts only
        // when softSurfaceTag is on. The list is matched against the string form of the block's id
        // in field_41175.
        return state.method_26227().method_15769()
                && (policy.softSurfaceTag() && state.method_26164(TRACK_SURFACES)
                    || policy.listed(class_7923.field_41175.method_10221(state.method_26204()).toString()));
    }
}
