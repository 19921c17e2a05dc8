// Stand-in for the Bukkit API (org.bukkit.scheduler.BukkitScheduler) for running AlphaAC without a Minecraft server.
package org.bukkit.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the server's main thread at ticks (one tick every 50 ms). A delay of 0 or 1 means
 * the next tick. The stand-in runs "asynchronous" tasks on the main thread as well.
 */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);
    void runTaskTimerAsynchronously(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period);
    void cancelTasks(Plugin plugin);
}
