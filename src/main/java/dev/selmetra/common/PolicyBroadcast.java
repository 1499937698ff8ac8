package dev.selmetra.common;

import java.util.Objects;
import java.util.function.Supplier;

/** Remembers the last sent policy snapshot and reports when a new one differs. */
public final class PolicyBroadcast<P> {
    private P sent;

    /** State for a joining client: the last sent snapshot, or the current one if none was sent. */
    public P forJoiner(Supplier<P> current) {
        return sent != null ? sent : current.get();
    }

    /**
     * The first non-null value after construction or reset counts as a change; null while nothing
     * was sent does not.
     */
    public boolean changed(P current) {
        if (current == sent || Objects.equals(current, sent)) return false;
        sent = current;
        return true;
    }

    public void reset() {
        sent = null;
    }

    public P sent() {
        return sent;
    }
}
