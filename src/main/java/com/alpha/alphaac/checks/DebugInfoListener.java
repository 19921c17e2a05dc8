/*
 * Starts a repeating task for each player on join. The task treats very low ping combined with CPS
 * under 100 as suspicious and counts consecutive suspicious runs; once the streak is long enough,
 * it scores and eventually flags ReducedDebug in the player's MovementData. The UUID-keyed set and
 * map are concurrent and are cleared when the player quits.
 */
package com.alpha.alphaac.checks;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;

public final class DebugInfoListener implements Listener {

    final com.alpha.alphaac.Main plugin;

    /**
     * Gains a UUID on each suspicious run and loses it only on quit, not after a clean run.
     */
    final Set<UUID> flaggedPlayers = ConcurrentHashMap.newKeySet();

    /**
     * Length of the current streak of consecutive suspicious runs; a clean run resets it to 0.
     */
    final Map<UUID, Integer> debugCounts = new ConcurrentHashMap<>();

    public DebugInfoListener(com.alpha.alphaac.Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public final void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (player.hasPermission("alphaac.bypass.debug")) return;
        scheduleCheck(player);
    }

    @EventHandler
    public final void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        flaggedPlayers.remove(uuid);
        debugCounts.remove(uuid);
    }

    private void scheduleCheck(Player player) {
        try {
            // Operators are skipped here, even though the join handler checks only the permission.
            if (player.isOp() || player.hasPermission("alphaac.bypass.debug")) return;
            MovementData d = plugin.getData(player);
            // With no MovementData yet, no task is started, and the task keeps using this instance
            // for scoring.
            if (d == null) return;

            // The task runs every 40 ticks from 40 ticks after join, and cancels itself once the player
            // has left.
            new BukkitRunnable() {
                @Override
                public void run() {
                    if (!player.isOnline()) {
                        cancel();
                        return;
                    }
                    try {
                        boolean debugLooksReduced = isSuspicious(player);
                        if (debugLooksReduced) {
                            flaggedPlayers.add(player.getUniqueId());
                            int count = debugCounts.getOrDefault(player.getUniqueId(), 0) + 1;
                            debugCounts.put(player.getUniqueId(), count);

                            // Scoring starts from the fourth consecutive suspicious run and each
                            // run adds 2.0, so from zero the seventh consecutive run reports (8.0
                            // > 6.0); after the reset to 3.0, two more runs do.
                            if (count > 3) {
                                d.addViolations("ReducedDebug", 2.0);
                                d.recordViolation("reduced-debug-info", 1.5, System.currentTimeMillis());
                                if (d.getViolations("ReducedDebug") > 6.0) {
                                    plugin.flag(player, "ReducedDebug",
                                            "Player may have hitboxes disabled (reducedDebugInfo=true)", null);
                                    d.setViolations("ReducedDebug", 3.0);
                                }
                            }
                        } else {
                            debugCounts.put(player.getUniqueId(), 0);
                            d.reduceViolations("ReducedDebug", 0.5);
                        }
                    } catch (Exception ignored) {}
                }
            }.runTaskTimer(plugin, 40L, 40L);
        } catch (Exception ignored) {}
    }

    final boolean isSuspicious(Player player) {
        try {
            MovementData d = plugin.getData(player);
            if (d == null) return false;

            int ping = d.getPing();
            int cps  = d.getCps();

            // For example, ping 3 with 10 CPS is suspicious, while ping 5 or higher never is.
            return ping < 5 && cps < 100;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isFlagged(UUID uuid) {
        return flaggedPlayers.contains(uuid);
    }
}
