/*
 * Holds a validated, immutable tracking policy. The constructor copies the surfaces, rejects
 * out-of-range values and raises the visible window to at least the clear window. The helpers
 * choose the range and whether tracks can be read according to the mode.
 */
package dev.selmetra.common;

import java.util.Set;

/** Immutable tracking policy. */
public record TrackRules(int lifetimeTicks, double weatherMultiplier,
        int perSourceCap, int globalCap, double strideScale, double visibleRange,
        double trackerRange, boolean playerTracks, Mode mode, Set<String> surfaces,
        int unaidedClearTicks, int unaidedVisibleTicks) {
    public enum Mode { VISIBLE, ITEM }

    public TrackRules {
        surfaces = Set.copyOf(surfaces);
        if (lifetimeTicks < 20 || weatherMultiplier < 1 || perSourceCap < 1
                || globalCap < 1 || !Double.isFinite(strideScale)
                || strideScale < 0.25 || strideScale > 4 || visibleRange < 1
                || trackerRange < 1 || unaidedClearTicks < 0)
            throw new IllegalArgumentException("Invalid tracking policy");
        // Ensures the fade window used with unaidedFade is never shorter than the clear period.
        unaidedVisibleTicks = Math.max(unaidedVisibleTicks, unaidedClearTicks);
    }

    public boolean validSurface(String block) { return surfaces.contains(block); }

    public boolean canRead(boolean wearing) { return mode == Mode.VISIBLE || wearing; }

    public double range() { return mode == Mode.ITEM ? trackerRange : visibleRange; }

    /** Oldest birth tick still visible without aid at {@code gameTime}. */
    public long unaidedMinBorn(long gameTime) { return gameTime - unaidedVisibleTicks; }

    /** Unaided opacity: full through the clear period, then fading linearly to zero. */
    public static double unaidedFade(double age, int clear, int visible) {
        // Example: clear 100, visible 300 and age 200 give 0.5. The visible <= clear check also
        // prevents division by zero.
        if (age <= clear) return 1.0;
        if (age >= visible || visible <= clear) return 0.0;
        return 1.0 - (age - clear) / (visible - clear);
    }
}
