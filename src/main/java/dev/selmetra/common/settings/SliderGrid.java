package dev.selmetra.common.settings;

import java.util.Locale;

/**
 * A slider that answers only on a grid: {@code min..max} by {@code step}, shown with
 * {@code decimals} places or as an integer.
 */
public record SliderGrid(double min, double max, double step, int decimals, boolean integer) {

    public SliderGrid {
        // Written as a negation so NaN bounds or a NaN step are rejected too.
        if (!(step > 0 && max > min)) {
            throw new IllegalArgumentException("grid " + min + ".." + max + " by " + step);
        }
    }

    /** The position count, minus one. */
    public int steps() {
        // Rounding absorbs floating-point error. For example, 0.3..2.0 by 0.05 gives 34, so 35
        // positions.
        return (int) Math.round((max - min) / step);
    }

    /** The index nearest {@code value}, clamped. */
    public int index(double value) {
        // Values outside min..max clamp to the first or last position.
        long index = Math.round((value - min) / step);
        return (int) Math.max(0, Math.min(steps(), index));
    }

    /**
     * The value at {@code index}, clamped, rounded to {@code decimals} places so floating-point
     * error does not leave stray digits.
     */
    public Object value(int index) {
        int clamped = Math.max(0, Math.min(steps(), index));
        // Snap the top to exactly max so floating-point error cannot keep the slider short of its end.
        double raw = clamped == steps() ? max : min + clamped * step;
        if (integer) return (int) Math.round(raw);
        double scale = Math.pow(10, decimals);
        // For example, 0.3 + 3 * 0.05 may not come out exactly 0.45; rounding to two places makes
        // it so.
        return Math.round(raw * scale) / scale;
    }

    /** Where {@code value} sits along the track, 0..1. */
    public double fraction(double value) {
        // The value is snapped to the grid first, so an off-grid value lands on its nearest
        // position.
        return index(value) / (double) steps();
    }

    /** The index over {@code fraction} of the track. */
    public int indexAt(double fraction) {
        return (int) Math.round(Math.max(0, Math.min(1, fraction)) * steps());
    }

    /** The value's label. */
    public String format(Object value) {
        if (value instanceof Integer || integer) return Long.toString(Math.round(((Number) value).doubleValue()));
        return String.format(Locale.ROOT, "%." + decimals + "f", ((Number) value).doubleValue());
    }

    /** Whether {@code value} is a position on this grid. */
    public boolean onGrid(double value) {
        // An exact comparison: 0.47 on a 0.05 grid is false, and so is anything outside min..max.
        return ((Number) value(index(value))).doubleValue() == value;
    }
}
