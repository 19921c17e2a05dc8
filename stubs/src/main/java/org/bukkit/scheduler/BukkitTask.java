// Stand-in for the Bukkit API (org.bukkit.scheduler.BukkitTask) for running AlphaAC without a Minecraft server.
package org.bukkit.scheduler;


public interface BukkitTask {
    int getTaskId();
    boolean isCancelled();
    void cancel();
}
