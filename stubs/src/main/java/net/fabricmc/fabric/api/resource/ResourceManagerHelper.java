// Stand-in for Fabric API's resource manager helper (fabric-resource-loader-v0), so the mod can build and run without the game.
// Keeps the reload listeners registered per resource type; the game's reload runs reloadListeners() in order.
package net.fabricmc.fabric.api.resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3264;

public interface ResourceManagerHelper {
    void registerReloadListener(IdentifiableResourceReloadListener listener);

    /** The listeners registered so far, in order (stand-in accessor for the reload code). */
    List<IdentifiableResourceReloadListener> reloadListeners();

    static ResourceManagerHelper get(class_3264 type) {
        return Listeners.BY_TYPE.computeIfAbsent(type, t -> new Listeners());
    }

    final class Listeners implements ResourceManagerHelper {
        private static final Map<class_3264, Listeners> BY_TYPE = new ConcurrentHashMap<>();
        private final List<IdentifiableResourceReloadListener> listeners = new ArrayList<>();

        private Listeners() {}

        public synchronized void registerReloadListener(IdentifiableResourceReloadListener listener) {
            for (IdentifiableResourceReloadListener l : listeners) {
                if (l.getFabricId().equals(listener.getFabricId())) {
                    throw new IllegalStateException("Reload listener " + listener.getFabricId() + " is already registered");
                }
            }
            listeners.add(listener);
        }

        public synchronized List<IdentifiableResourceReloadListener> reloadListeners() {
            return List.copyOf(listeners);
        }
    }
}
