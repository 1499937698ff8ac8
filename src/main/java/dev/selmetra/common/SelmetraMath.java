package dev.selmetra.common;

/** Java 21's {@code Math.clamp} for this package, which also serves the Java 17 build. */
final class SelmetraMath {

    private SelmetraMath() {}

    /** {@code value} held within {@code [min, max]}; NaN stays NaN, and bounds out of order are refused. */
    static double clamp(double value, double min, double max) {
        if (min > max) {
            throw new IllegalArgumentException(min + " > " + max);
        }
        return Math.min(max, Math.max(value, min));
    }
}
