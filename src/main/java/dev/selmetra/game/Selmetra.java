package dev.selmetra.game;

/// Platform-independent constants shared by every loader integration.
public final class Selmetra {
    /**
     * The literal "selmetra" is also written out separately in the tag and network ids, so keep them
     * in step.
     */
    public static final String ID = "selmetra";

    /// The platform services, installed by the loader adapter.
    static final Installed<SelmetraPlatform> PLATFORM = new Installed<>("SelmetraPlatform");

    private Selmetra() {}
}
