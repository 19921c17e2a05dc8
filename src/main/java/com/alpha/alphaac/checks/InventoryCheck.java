/*
 * Checks each inventory click by a survival-mode player in three ways: how many clicks fell in the
 * last 100 ms, the average click rate over the stored clicks, and whether slot and cursor items
 * swap back and forth. Each player has a ClickHistory kept in a concurrent map keyed by UUID. The
 * history is created on the player's first click and dropped when the player quits. Every test
 * reports through plugin.flag with the "Inventory" check name and a detail string.
 */
package com.alpha.alphaac.checks;

import com.alpha.alphaac.Main;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Inventory — Detects fast inventory manipulation (clicking / moving items rapidly).
 *
 * Tracks click frequency and item swap patterns.
 */
public final class InventoryCheck implements Listener {

    private final Main plugin;

    /**
     * Entries are created lazily by onInventoryClick and removed only by removeState on quit.
     */
    private final Map<UUID, ClickHistory> histories = new ConcurrentHashMap<>();

    // Clicks within this window are counted
    private static final long WINDOW_MS = 100;

    // Max clicks per WINDOW_MS
    private static final int MAX_CLICKS = 5;

    // Max clicks per second
    private static final double MAX_CLICK_SPEED = 15;

    public InventoryCheck(Main plugin) {
        this.plugin = plugin;
    }

    // ===== Click History =====

    static final class ClickRecord {
        final long timestamp;

        ClickRecord(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    static final class ClickHistory {
        /**
         * Holds at most the last 50 clicks, oldest first, so clickSpeed measures the rate across
         * those 50 at most.
         */
        final ArrayDeque<ClickRecord> clicks = new ArrayDeque<>();
        /**
         * Rises by one for each repeated swap, and nothing in this class lowers it. The flag
         * therefore fires on the second repeated swap and on every one after it.
         */
        int duplicateCount = 0;
        ItemStack lastCurrentItem = null;
        ItemStack lastCursorItem = null;

        private void recordClick(long timestamp) {
            clicks.addLast(new ClickRecord(timestamp));
            if (clicks.size() > 50) {
                clicks.removeFirst();
            }
        }

        /**
         * Scans the whole deque instead of stopping early, counting each record whose timestamp is
         * at or after the cutoff.
         */
        private int countSince(long cutoff) {
            int count = 0;
            for (ClickRecord record : clicks) {
                if (record.timestamp >= cutoff) count++;
            }
            return count;
        }

        /**
         * Drops the clicks that were just counted, so the same burst is not flagged again by the
         * next click inside that window.
         */
        void removeFrom(long cutoff) {
            clicks.removeIf(record -> record.timestamp >= cutoff);
        }

        /**
         * Rate is the click count times 1000 over the time between the oldest and newest stored
         * click. For example, 6 clicks spanning 300 ms give 6000 / 300 = 20 per second. Fewer than
         * two clicks, or a zero span, gives 0.
         */
        private double clickSpeed() {
            if (clicks.size() < 2) return 0;
            long first = clicks.peekFirst().timestamp;
            long last = clicks.peekLast().timestamp;
            long timeDiff = last - first;
            if (timeDiff <= 0) return 0;
            return (clicks.size() * 1000.0) / timeDiff;
        }

        /**
         * Detects items swapped back and forth between slot and cursor — a sign of item duplication exploit.
         */
        private boolean isRepeatedSwap(ItemStack cursor, ItemStack current) {
            // The first call only stores a snapshot. A later call returns true when the slot now
            // holds what the cursor held before and the cursor holds what the slot held before. On
            // a match it returns before updating the snapshot, so the stored pair stays as the
            // reference for the next click.
            if (lastCurrentItem != null && lastCursorItem != null) {
                // If we swap back and forth with the same items, it's duplication
                if (current.isSimilar(lastCursorItem) && cursor.isSimilar(lastCurrentItem)) {
                    return true;
                }
            }
            // The clones keep the snapshot separate from the live event stacks.
            lastCurrentItem = current.clone();
            lastCursorItem = cursor.clone();
            return false;
        }

        private void incrementDuplicates() {
            duplicateCount++;
        }

        private int getDuplicates() {
            return duplicateCount;
        }
    }

    // ===== Event Handlers =====

    @EventHandler
    public final void onInventoryClick(InventoryClickEvent event) {
        if (!plugin.enabled) return;
        if (!plugin.isCheckEnabled("misc", "inventory")) return;

        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();

        if (player.getGameMode() != GameMode.SURVIVAL) return;

        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;

        ClickHistory history = histories.computeIfAbsent(
                player.getUniqueId(), k -> new ClickHistory());

        long now = System.currentTimeMillis();

        // The current click is recorded before counting, so it is included. For example, five
        // earlier clicks within 100 ms plus this one give 6, which is more than 5 and flags.
        history.recordClick(now);

        // --- Check 1: Click frequency spam ---
        long windowStart = now - WINDOW_MS;
        int recentClicks = history.countSince(windowStart);

        if (recentClicks > MAX_CLICKS) {
            plugin.flag(player, "Inventory",
                    String.format("click-spam (clicks=%d, window=%dms)", recentClicks, WINDOW_MS),
                    null);
            history.removeFrom(windowStart);
        }

        // --- Check 2: Abnormal click speed ---
        double clickSpeed = history.clickSpeed();
        // The check needs at least 3 clicks in the current window as well, so a high long-run
        // average with no recent burst does not flag on its own.
        if (clickSpeed > MAX_CLICK_SPEED && recentClicks >= 3) {
            plugin.flag(player, "Inventory",
                    String.format("click-speed (speed=%.1f/s)", clickSpeed),
                    null);
        }

        // --- Check 3: Item duplication pattern ---
        if (event.getCurrentItem() != null && event.getCursor() != null) {
            ItemStack current = event.getCurrentItem();
            ItemStack cursor = event.getCursor();

            // Air in either the slot or the cursor means nothing is being swapped, so the
            // duplication test is skipped.
            if (current.getType() != Material.AIR && cursor.getType() != Material.AIR) {
                boolean suspicious = history.isRepeatedSwap(cursor, current);

                if (suspicious) {
                    history.incrementDuplicates();
                    if (history.getDuplicates() >= 2) {
                        plugin.flag(player, "Inventory",
                                "duplication-pattern",
                                null);
                    }
                }
            }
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
