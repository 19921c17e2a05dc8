// Stand-in server part: the Bukkit scheduler, running every task on the main thread at ticks, for running AlphaAC without a Minecraft server.
package com.alpha.alphaac.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private int nextId = 1;

    StandInScheduler(StandInServer server) { this.server = server; }

    final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable runnable;
        final Consumer<? super BukkitTask> consumer;
        final long period;
        long next;
        boolean cancelled;

        Task(Plugin owner, Runnable r, Consumer<? super BukkitTask> c, long delay, long period) {
            this.id = nextId++; this.owner = owner; this.runnable = r; this.consumer = c;
            this.period = period;
            this.next = server.currentTick() + Math.max(1, delay);
        }

        @Override public int getTaskId() { return id; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }

    private Task add(Plugin p, Runnable r, Consumer<? super BukkitTask> c, long delay, long period) {
        if (p == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (r == null && c == null) throw new IllegalArgumentException("Task cannot be null");
        Task t = new Task(p, r, c, delay, period);
        tasks.add(t);
        return t;
    }

    /** Runs every task due by this tick, in the order they were scheduled. */
    void runDue(long tick) {
        for (Task t : new ArrayList<>(tasks)) {
            if (t.cancelled) { tasks.remove(t); continue; }
            if (t.next > tick) continue;
            try {
                if (t.runnable != null) t.runnable.run(); else t.consumer.accept(t);
            } catch (Throwable e) {
                server.error("task #" + t.id, e);
            }
            if (t.period > 0 && !t.cancelled) t.next = tick + t.period;
            else tasks.remove(t);
        }
    }

    @Override public BukkitTask runTask(Plugin p, Runnable r) { return add(p, r, null, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return add(p, r, null, delay, -1); }
    @Override public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) {
        return add(p, r, null, delay, Math.max(1, period));
    }
    /**
     * The asynchronous timers in this stub run on the main thread inside runDue, just like the
     * synchronous ones, unlike Bukkit, which runs them on separate worker threads.
     */
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long delay, long period) {
        return add(p, r, null, delay, Math.max(1, period));
    }
    @Override public void runTaskTimerAsynchronously(Plugin p, Consumer<? super BukkitTask> c, long delay, long period) {
        add(p, null, c, delay, Math.max(1, period));
    }

    @Override public void cancelTasks(Plugin p) { for (Task t : tasks) if (t.owner == p) t.cancel(); }
}
