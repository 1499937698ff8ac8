// Stand-in for Fabric API's model loading plugin (fabric-model-loading-api-v1), so the mod can build and run without the game.
package net.fabricmc.fabric.api.client.model.loading.v1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_2960;

@FunctionalInterface
public interface ModelLoadingPlugin {
    void onInitializeModelLoader(Context pluginContext);

    static void register(ModelLoadingPlugin plugin) {
        synchronized (Plugins.ALL) {
            Plugins.ALL.add(plugin);
        }
    }

    /** Runs every plugin once and returns the extra model ids they asked for (stand-in hook for the model loader). */
    static Set<class_2960> collectExtraModels() {
        Set<class_2960> ids = new LinkedHashSet<>();
        synchronized (Plugins.ALL) {
            for (ModelLoadingPlugin plugin : Plugins.ALL) plugin.onInitializeModelLoader(more -> Collections.addAll(ids, more));
        }
        return ids;
    }

    @FunctionalInterface
    interface Context {
        /** Asks the loader to load and bake these models as well. */
        void addModels(class_2960... ids);
    }

    final class Plugins {
        private static final List<ModelLoadingPlugin> ALL = new ArrayList<>();

        private Plugins() {}
    }
}
