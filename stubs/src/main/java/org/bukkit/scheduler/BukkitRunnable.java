// Stand-in for the Bukkit API (org.bukkit.scheduler.BukkitRunnable) for running AlphaAC without a Minecraft server.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** A Runnable that schedules itself once and can cancel its own task. */
public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public synchronized boolean isCancelled() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        return task.isCancelled();
    }

    public synchronized void cancel() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        task.cancel();
    }


    public synchronized BukkitTask runTask(Plugin plugin) { return setup(Bukkit.getScheduler().runTask(plugin, this)); }

    public synchronized BukkitTask runTaskLater(Plugin plugin, long delay) {
        return setup(Bukkit.getScheduler().runTaskLater(plugin, this, delay));
    }

    public synchronized BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return setup(Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period));
    }


    private BukkitTask setup(BukkitTask t) {
        // The new task is already scheduled when this check runs, so it is cancelled before the
        // throw; Bukkit checks before scheduling, and both throw IllegalStateException.
        if (task != null) {
            t.cancel();
            throw new IllegalStateException("Already scheduled as " + task.getTaskId());
        }
        return task = t;
    }
}
