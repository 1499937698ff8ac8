package dev.selmetra.common;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * Generation-tagged cache of a computed value, safe to read across threads.
 * Publication is a single volatile reference write and invalidation an atomic increment.
 */
public final class GenerationCache<T> {
    private record Held<T>(long generation, T value) {
    }

    private final AtomicLong generation = new AtomicLong();
    private final Supplier<T> compute;
    private volatile Held<T> held;

    public GenerationCache(Supplier<T> compute) {
        this.compute = compute;
    }

    /**
     * The held value stays until the next get sees its stale generation and recomputes.
     */
    public void invalidate() {
        generation.incrementAndGet();
    }

    /**
     * compute may run on several threads at once; a result computed across an invalidate is
     * discarded and recomputed.
     */
    public T get() {
        while (true) {
            long current = generation.get();
            var last = held;
            if (last != null && last.generation == current) return last.value;
            T made = compute.get();
            if (generation.get() != current) continue; // invalidated while computing
            held = new Held<>(current, made);
            return made;
        }
    }
}
