/*
 * Describes one placed track as an immutable record of its identity, placement, shape, gait and
 * aging values. The shorter constructors take step and segment from the id, travel yaw from yaw,
 * and default to zero age, walking gait and no light flag. observed and withWear return updated
 * copies, and the word and opacity methods turn wear and age into display values.
 */
package dev.selmetra.common;

import java.util.UUID;

/** One placed track. */
public record Track(long id, UUID source, String dimension, String entityType,
        double x, double y, double z, float yaw, float size, float length,
        Kind kind, Shape shape, boolean left, long born, double wear,
        long step, long segment, long nextStep, float travelYaw,
        double ageProgress, Gait gait, boolean light) {
    public enum Kind { ANIMAL, MOB, PLAYER }
    /** How the step was taken. */
    public enum Gait { WALKING, RUNNING, LANDING }
    public enum Shape { BOOT, HOOF, PAW, BIRD, WEBBED, SLITHER, INSECT, SOLID_HOOF,
        CAT_PAW, BEAR_PAW, BLOCK, RABBIT, FLIPPER, ROUND }

    public Track(long id, UUID source, String dimension, String entityType,
            double x, double y, double z, float yaw, float size, float length,
            Kind kind, Shape shape, boolean left, long born, double wear) {
        this(id, source, dimension, entityType, x, y, z, yaw, size, length,
            kind, shape, left, born, wear,
            id, id, 0L, yaw, 0.0, Gait.WALKING, false);
    }

    public Track(long id, UUID source, String dimension, String entityType,
            double x, double y, double z, float yaw, float size, float length,
            Kind kind, Shape shape, boolean left, long born, double wear,
            long step, long segment, long nextStep,
            float travelYaw, double ageProgress) {
        this(id, source, dimension, entityType, x, y, z, yaw, size, length,
            kind, shape, left, born, wear, step, segment,
            nextStep, travelYaw, ageProgress, Gait.WALKING, false);
    }

    /** Every track needs a gait. */
    public Track {
        // Every constructor delegates here, so no track exists without a gait.
        if (gait == null) throw new IllegalArgumentException("A track needs a gait");
    }

    /** Copy with new wear, age progress and next step; identity and placement are unchanged. */
    public Track observed(double wear, double ageProgress, long nextStep) {
        return new Track(id, source, dimension, entityType, x, y, z, yaw, size,
            length, kind, shape, left, born, wear, step,
            segment, nextStep, travelYaw, ageProgress, gait, light);
    }

    public Track withWear(double wear) {
        return observed(wear, ageProgress, nextStep);
    }

    public double distanceSquared(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Below 0.2 is fresh and below 0.7 is recent; any value from 0.7 up reads old.
     */
    public String age() { return ageProgress < 0.2 ? "fresh"
        : ageProgress < 0.7 ? "recent" : "old"; }

    /**
     * Below 0.35 reads clear, below 0.7 weathered, and anything else faint; 0.7 is also where
     * opacity switches to its steeper curve.
     */
    public String condition() { return wear < 0.35 ? "clear"
        : wear < 0.7 ? "weathered" : "faint"; }

    /** Word describing the gait. */
    public String gaitWord() {
        return switch (gait) {
            case WALKING -> "walking";
            case RUNNING -> "running";
            case LANDING -> "landed";
        };
    }

    /** Fades gently up to wear 0.7, then smoothly down to zero. */
    public double opacity() {
        // Both branches meet at 0.55 when wear is 0.7, so opacity has no jump; wear 0.35 gives
        // 0.775.
        if (wear <= 0.7) return SelmetraMath.clamp(1.0 - 0.45 * wear / 0.7, 0.0, 1.0);
        // This is a smoothstep of the remaining wear: wear 0.85 gives q 0.5 and opacity 0.275, and
        // wear of 1 or more gives 0.
        double q = SelmetraMath.clamp((1.0 - wear) / 0.3, 0.0, 1.0);
        return 0.55 * q * q * (3.0 - 2.0 * q);
    }
}
