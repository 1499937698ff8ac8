// Stand-in for Minecraft's SinglePreparationResourceReloader (class_4080), so the mod can build and run without the game.
package net.minecraft;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/** Prepares one value off the game thread, then applies it on the game thread. */
public abstract class class_4080<T> implements class_3302 {
    public class_4080() {}

    protected abstract T method_18789(class_3300 manager, class_3695 profiler);
    protected abstract void method_18788(T prepared, class_3300 manager, class_3695 profiler);

    @Override public final CompletableFuture<Void> method_25931(class_3302.class_4045 synchronizer, class_3300 manager,
            class_3695 prepareProfiler, class_3695 applyProfiler, Executor prepareExecutor, Executor applyExecutor) {
        return CompletableFuture.supplyAsync(() -> method_18789(manager, prepareProfiler), prepareExecutor)
                .thenCompose(synchronizer::whenPrepared)
                .thenAcceptAsync(prepared -> method_18788(prepared, manager, applyProfiler), applyExecutor);
    }
}
