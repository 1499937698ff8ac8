// Stand-in for Fabric API's event (fabric-api-base), so the mod can build and run without the game.
// A listener list split into phases; invoker() calls every listener, phase by phase, in registration order.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.class_2960;

public class Event<T> {
    public static final class_2960 DEFAULT_PHASE = class_2960.method_60655("fabric", "default");

    private final Class<? super T> type;
    private final Function<T[], T> invokerFactory;
    private final Map<class_2960, List<T>> phases = new LinkedHashMap<>();
    private final Map<class_2960, Set<class_2960>> before = new HashMap<>(); // phase -> phases that run after it
    protected volatile T invoker;

    Event(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.type = type;
        this.invokerFactory = invokerFactory;
        phases.put(DEFAULT_PHASE, new ArrayList<>());
        rebuild();
    }

    public final T invoker() {
        return invoker;
    }

    public void register(T listener) {
        register(DEFAULT_PHASE, listener);
    }

    public synchronized void register(class_2960 phase, T listener) {
        Objects.requireNonNull(phase, "phase");
        Objects.requireNonNull(listener, "listener");
        phases.computeIfAbsent(phase, p -> new ArrayList<>()).add(listener);
        rebuild();
    }

    /** Listeners of phase first run before those of phase second. */
    public synchronized void addPhaseOrdering(class_2960 first, class_2960 second) {
        if (first.equals(second)) throw new IllegalArgumentException("Tried to order phase " + first + " before itself");
        phases.computeIfAbsent(first, p -> new ArrayList<>());
        phases.computeIfAbsent(second, p -> new ArrayList<>());
        before.computeIfAbsent(first, p -> new HashSet<>()).add(second);
        rebuild();
    }

    /** Phases sorted so that each ordering holds (first-seen order otherwise; a cycle falls back to first-seen). */
    private List<class_2960> order() {
        Set<class_2960> left = new LinkedHashSet<>(phases.keySet());
        List<class_2960> out = new ArrayList<>();
        while (!left.isEmpty()) {
            class_2960 next = left.stream()
                    .filter(p -> left.stream().noneMatch(q -> before.getOrDefault(q, Set.of()).contains(p)))
                    .findFirst().orElse(left.iterator().next());
            left.remove(next);
            out.add(next);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private void rebuild() {
        List<T> all = new ArrayList<>();
        for (class_2960 phase : order()) all.addAll(phases.get(phase));
        invoker = invokerFactory.apply(all.toArray((T[]) Array.newInstance(type, 0)));
    }
}
