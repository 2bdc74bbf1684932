// Stand-in for Bukkit's scheduler: one server main thread, and tasks off it.
package org.bukkit.scheduler;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private final Executor mainThread = Executors.newSingleThreadExecutor();

    public void runTask(Plugin plugin, Runnable task) {
        mainThread.execute(task);
    }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        CompletableFuture.runAsync(task);
    }
}
