// Part of the stand-in server: the scheduler. Sync tasks run on the main thread when their tick comes;
// async tasks run on a small pool.
package org.zalrano.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class SScheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "stand-in async");
        t.setDaemon(true);
        return t;
    });
    private long tick;
    private int nextId = 1;

    final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable run;
        final long period;
        final boolean sync;
        long due;
        volatile boolean cancelled;

        Task(int id, Plugin owner, Runnable run, long due, long period, boolean sync) {
            this.id = id; this.owner = owner; this.run = run; this.due = due; this.period = period; this.sync = sync;
        }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isSync() { return sync; }
        @Override public boolean isCancelled() { return cancelled; }
        /**
         * Bukkit stops a pending async task when it is cancelled, but here an async task is never
         * in tasks, so cancel(), cancelTask and cancelTasks leave it running.
         */
        @Override public void cancel() { cancelTask(id); }
    }

    private synchronized Task add(Plugin plugin, Runnable run, long delay, long period) {
        // A null or disabled owner throws IllegalStateException here, whereas Bukkit throws
        // IllegalArgumentException for null and IllegalPluginAccessException for a disabled
        // plug-in.
        if (plugin == null || !plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(nextId++, plugin, run, tick + Math.max(1, delay), period, true);
        tasks.add(t);
        return t;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, -1); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1, period)); }
    @Override public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1, period)).id; }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t;
        // Unlike Bukkit, this does not check whether the owning plug-in is enabled.
        synchronized (this) { t = new Task(nextId++, plugin, task, tick, -1, false); }
        pool.execute(() -> {
            if (t.cancelled) return;
            try { task.run(); } catch (Throwable e) { e.printStackTrace(); }
        });
        return t;
    }

    @Override
    public synchronized void cancelTask(int taskId) {
        for (Task t : tasks) if (t.id == taskId) t.cancelled = true;
        tasks.removeIf(t -> t.id == taskId);
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        for (Task t : tasks) if (t.owner == plugin) t.cancelled = true;
        tasks.removeIf(t -> t.owner == plugin);
    }

    /** Runs the sync tasks due on the next tick, in the order they became due. */
    void tick(StandInServer server) {
        List<Task> due;
        synchronized (this) {
            tick++;
            due = new ArrayList<>();
            for (Task t : tasks) if (t.due <= tick) due.add(t);
            due.sort(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id));
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            synchronized (this) {
                if (t.period > 0) t.due = tick + t.period; else tasks.remove(t);
            }
            try {
                t.run.run();
            } catch (Throwable e) {
                server.out("[server] Task #" + t.id + " for " + t.owner.getName() + " generated an exception: " + e);
                e.printStackTrace();
            }
        }
        server.lines.tickWorld();
    }

    void shutdown() {
        synchronized (this) { tasks.clear(); }
        pool.shutdown();
        try { pool.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
    }
}
