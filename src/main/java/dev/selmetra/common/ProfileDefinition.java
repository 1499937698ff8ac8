/*
 * Holds the validated adult and baby selections of one foot-profile entry. The constructor checks
 * each supplied variant against fixed limits, then either stores the shared disabled selection for
 * both ages or builds selections in which an absent baby reuses the adult one. select() then just
 * picks by age.
 */
package dev.selmetra.common;

/** Validated foot-profile entry. Missing baby uses adult. */
public final class ProfileDefinition {
    /**
     * exactBaby is true only for a supplied baby variant; profile is null in the disabled
     * selection.
     */
    public record Selection(FootProfile profile, boolean exactBaby, boolean disabled) {
    }

    private static final Selection DISABLED = new Selection(null, false, true);
    private final Selection adult;
    private final Selection baby;

    public ProfileDefinition(boolean enabled, FootProfile adult, FootProfile baby) {
        // Variants are validated even when the entry is disabled, so a bad variant still fails
        // construction.
        if (adult != null) validate(adult);
        if (baby != null) validate(baby);
        if (!enabled) {
            this.adult = DISABLED;
            this.baby = DISABLED;
        } else {
            if (adult == null && baby == null) throw new IllegalArgumentException("At least one variant is required");
            this.adult = adult == null ? null : new Selection(adult, false, false);
            // Without a baby variant, the young selection is the same object as the adult one,
            // with exactBaby false.
            this.baby = baby == null ? this.adult : new Selection(baby, true, false);
        }
    }

    /** Young entities get the baby variant, which falls back to the adult one. */
    public Selection select(boolean young) {
        return young ? baby : adult;
    }

    private static void validate(FootProfile p) {
        if (p.feet().isEmpty() || p.feet().size() > Stride.MAX_CONTACTS)
            throw new IllegalArgumentException("Expected 1..16 contacts");
        if (!Float.isFinite(p.babyScale()) || p.babyScale() < 0.01f || p.babyScale() > 2)
            throw new IllegalArgumentException("baby_scale must be 0.01..2");
        boolean first = false;
        boolean second = false;
        for (var foot : p.feet()) {
            if (!Float.isFinite(foot.width()) || !Float.isFinite(foot.length())
                    || foot.width() <= 0 || foot.length() <= 0 || foot.width() > 2 || foot.length() > 2)
                throw new IllegalArgumentException("Sole dimensions must be positive and at most 2 blocks");
            if (!Float.isFinite(foot.side()) || !Float.isFinite(foot.forward())
                    || Math.abs(foot.side()) > 4 || Math.abs(foot.forward()) > 4 || foot.shape() == null)
                throw new IllegalArgumentException("Invalid shape or contact offset (maximum 4 blocks)");
            // Each gait phase needs at least one contact, so a valid profile has two or more feet.
            if (foot.phase()) first = true; else second = true;
        }
        if (!first || !second) throw new IllegalArgumentException("Both gait phases must have contacts");
    }
}
