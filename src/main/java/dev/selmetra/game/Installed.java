package dev.selmetra.game;

import java.util.Objects;

/// One value installed by an adapter and read by the shared game code.
///
/// install happens once, from the adapter's constructor. A read before install
/// throws, and so does any install after such a read.
public final class Installed<T> {
    private final String name;
    private volatile T value;
    /**
     * Not volatile because it is only touched inside synchronized blocks. Once a read has failed
     * it stays true, so every later install throws.
     */
    private boolean asked;

    public Installed(String name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    /// Installs the value. Fails if it was already installed, or if shared code
    /// has already asked for it: both mean the install call sits in the wrong
    /// place.
    public synchronized void install(T value) {
        Objects.requireNonNull(value, name);
        if (this.value != null)
            throw new IllegalStateException(name + ".install was called twice: install it once, from the adapter's constructor");
        if (asked)
            throw new IllegalStateException(name + ".install came after shared code asked for it: install it from the adapter's constructor");
        this.value = value;
    }

    /**
     * The fast path reads the volatile field without locking. This is sound because a value, once
     * set, never changes: a second install throws.
     */
    public T get() {
        T installed = value;
        if (installed != null) return installed;
        synchronized (this) {
            // Re-check inside the lock: an install that finished meanwhile
            // must not be lost.
            if (value != null) return value;
            asked = true;
        }
        throw new IllegalStateException(name + " was asked for before " + name + ".install: install it from the adapter's constructor first");
    }
}
