// Stand-in for Minecraft's ThreadExecutor (class_1255), so the mod can build and run without the game.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

/** A thread's task queue: tasks handed in are run, in order, when that thread calls runTasks. */
public abstract class class_1255<R extends Runnable> implements Executor {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread thread = Thread.currentThread();

    public boolean method_18854() { return Thread.currentThread() == thread; }
    public void setThread(Thread thread) { this.thread = thread; }

    @Override public void execute(Runnable task) { tasks.add(task); }
    public void method_18858(R task) { tasks.add(task); }

    public <V> CompletableFuture<V> method_5385(Supplier<V> task) {
        CompletableFuture<V> future = new CompletableFuture<>();
        tasks.add(() -> {
            try { future.complete(task.get()); } catch (Throwable t) { future.completeExceptionally(t); }
        });
        return future;
    }

    /** Runs every queued task, including ones queued while running. */
    public void runTasks() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
    }
}
