// Stand-in for Minecraft's ServerConfigurationNetworkHandler (class_8610), so the mod can build and run without the game.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.MinecraftServer;

/**
 * A connection in its configuration phase. Tasks run one at a time: each starts when the one before it is
 * completed with its key; the phase is over when none are left. addTask/completeTask are Fabric's.
 */
public class class_8610 {
    public final MinecraftServer server;
    public final GameProfile profile;
    public final List<class_2596<?>> outbox = new CopyOnWriteArrayList<>();
    private final Queue<class_8605> tasks = new ArrayDeque<>();
    private class_8605 current;
    private volatile boolean open = true;
    private class_2561 disconnectReason;

    public class_8610(MinecraftServer server, GameProfile profile) { this.server = server; this.profile = profile; }

    public boolean method_48106() { return open; } // connection open
    public void method_52396(class_2561 reason) {  // disconnect
        if (!open) return;
        open = false;
        disconnectReason = reason;
    }
    public class_2561 disconnectReason() { return disconnectReason; }

    public synchronized void addTask(class_8605 task) { tasks.add(task); }

    public synchronized void completeTask(class_8605.class_8606 key) {
        if (current == null || !current.method_52375().equals(key))
            throw new IllegalStateException("Unexpected request for task finish, current task: " + (current == null ? null : current.method_52375()) + ", requested: " + key);
        current = null;
        startNext();
    }

    /** Starts the next task when none is running; true once the phase is over (no task left, still open). */
    public synchronized boolean startNext() {
        while (current == null && open && !tasks.isEmpty()) {
            current = tasks.poll();
            current.method_52376(outbox::add);
        }
        return open && current == null && tasks.isEmpty();
    }

    public synchronized class_8605 currentTask() { return current; }
}
