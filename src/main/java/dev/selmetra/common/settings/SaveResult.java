package dev.selmetra.common.settings;

/**
 * What a save did, and why it failed when it did. Two outcomes: saved, or not saved with a
 * specific reason.
 */
public record SaveResult(boolean saved, String reason) {
    /**
     * A saved result has a null reason. A failed one carries whatever reason was passed.
     */
    public static final SaveResult SAVED = new SaveResult(true, null);

    public static SaveResult failed(String reason) {
        return new SaveResult(false, reason);
    }
}
