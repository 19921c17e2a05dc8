package com.alpha.alphaac.checks;

import com.alpha.alphaac.Main;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Nuker — Detects rapid mass block breaking via impossible break frequency
 * or break patterns inconsistent with human rate limits.
 */
public final class NukerCheck implements Listener {

    private final Main plugin;

    private final Map<UUID, BreakHistory> histories = new ConcurrentHashMap<>();

    // Break frequency window: breaks in this interval are checked for impossibility
    private static final long WINDOW_MS = 120;

    // Max breaks allowed within WINDOW_MS
    private static final int MAX_BREAKS = 10;

    // Average distance between consecutive breaks below which same-block breaking is flagged
    private static final double SAME_BLOCK_DISTANCE = 0.1;

    public NukerCheck(Main plugin) {
        this.plugin = plugin;
    }

    // ===== Break History =====

    static final class BreakRecord {
        final long timestamp;
        final Location location;

        BreakRecord(long timestamp, Location location) {
            this.timestamp = timestamp;
            this.location = location;
        }
    }

    static final class BreakHistory {
        final ArrayDeque<BreakRecord> records = new ArrayDeque<>();

        /**
         * Keeps at most the 20 newest records, so window counts can never exceed 20.
         */
        private void addRecord(long timestamp, Location location) {
            records.addLast(new BreakRecord(timestamp, location));
            if (records.size() > 20) {
                records.removeFirst();
            }
        }

        /**
         * Returns the number of breaks at or after cutoff.
         */
        private int countSince(long cutoff) {
            int count = 0;
            for (BreakRecord record : records) {
                if (record.timestamp >= cutoff) count++;
            }
            return count;
        }

        /**
         * Removes all records at or after cutoff.
         */
        void removeFrom(long cutoff) {
            records.removeIf(record -> record.timestamp >= cutoff);
        }

        /**
         * Returns average distance between consecutive break locations. A pair in two different worlds
         * has no distance and is left out.
         */
        private double averageDistance() {
            if (records.size() < 2) return 0;

            double total = 0;
            int count = 0;

            BreakRecord prev = null;
            for (BreakRecord record : records) {
                if (prev != null && prev.location.getWorld().equals(record.location.getWorld())) {
                    total += prev.location.distance(record.location);
                    count++;
                }
                prev = record;
            }

            return count > 0 ? total / count : 0;
        }

        /**
         * Returns true if five or more consecutive breaks fall into the same 50 ms bucket.
         */
        private boolean hasBurstPattern() {
            // The first record of a run only sets the bucket; four more matches make five breaks
            // in one 50 ms bucket.
            if (records.size() < 3) return false;

            int burstRun = 0;
            long lastBucket = 0;
            for (BreakRecord record : records) {
                long bucket = record.timestamp / 50; // ~1 tick bucket
                if (bucket == lastBucket) {
                    burstRun++;
                    if (burstRun >= 4) return true;
                } else {
                    burstRun = 0;
                    lastBucket = bucket;
                }
            }
            return false;
        }
    }

    // ===== Event Handlers =====

    @EventHandler
    public final void onBlockBreak(BlockBreakEvent event) {
        if (!plugin.enabled) return;
        if (!plugin.isCheckEnabled("block", "nuker")) return;

        Player player = event.getPlayer();

        if (player.getGameMode() != GameMode.SURVIVAL) return;

        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;

        BreakHistory history = histories.computeIfAbsent(
                player.getUniqueId(), k -> new BreakHistory());

        long now = System.currentTimeMillis();
        Location breakLoc = event.getBlock().getLocation();

        history.addRecord(now, breakLoc);

        // --- Check 1: Total breaks within window ---
        long windowStart = now - WINDOW_MS;
        // The count includes the break just added.
        int recentBreaks = history.countSince(windowStart);

        // Eleven or more breaks within 120 ms flag.
        if (recentBreaks > MAX_BREAKS) {
            plugin.flag(player, "Nuker",
                    String.format("multi-break (breaks=%d, window=%dms)", recentBreaks, WINDOW_MS),
                    null);
            // Reset history after flag
            history.removeFrom(windowStart);
            // Records in the window are dropped so the next break starts fresh, and the other
            // checks are skipped for this break.
            return;
        }

        // --- Check 2: Same-block nuker (breaking same spot repeatedly) ---
        if (history.records.size() >= 2) {
            double avgDist = history.averageDistance();
            // Block locations are whole-block coordinates, so any nonzero step is at least 1. With
            // 20 records (19 steps), a single step of 1 averages 0.053, while a history that is
            // all one spot averages 0 and is excluded.
            if (avgDist > 0 && avgDist < SAME_BLOCK_DISTANCE && recentBreaks >= 2) {
                plugin.flag(player, "Nuker",
                        String.format("same-block (distance=%.3f)", avgDist),
                        null);
            }
        }

        // --- Check 3: Burst pattern ---
        if (history.hasBurstPattern()) {
            plugin.flag(player, "Nuker",
                    "impossible-break-pattern",
                    null);
            // Drops the last 100 ms of records so the same burst is not reported again on the next
            // break.
            history.removeFrom(now - 100);
        }
    }

    @EventHandler
    public final void onPlayerQuit(PlayerQuitEvent event) {
        removeState(event.getPlayer().getUniqueId());
    }

    private void removeState(UUID uuid) {
        histories.remove(uuid);
    }
}
