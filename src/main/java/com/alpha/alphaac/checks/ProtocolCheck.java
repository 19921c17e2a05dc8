/*
 * Counts player moves whose displacement in one step is too large and flags "Protocol" on the
 * third one. Moves are ignored for non-survival players and for players flying with flight
 * allowed, gliding, swimming, riptiding, riding, in liquid, or in their first 2000 ms after
 * joining. A single move of more than 30 blocks, or any teleport event, stores a teleport time,
 * and moves in the following second are not checked. Each player has a MoveState in a concurrent
 * map keyed by UUID, removed when the player quits.
 */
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
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Protocol — Detects impossible movement sequences: displacements too large
 * for a single move.
 */
public final class ProtocolCheck implements Listener {

    private final Main plugin;

    /**
     * States are created by either the move handler or the teleport handler. A teleport therefore
     * creates one even for a player whose moves are never checked.
     */
    private final Map<UUID, MoveState> histories = new ConcurrentHashMap<>();

    public ProtocolCheck(Main plugin) {
        this.plugin = plugin;
    }

    // ===== Move State =====

    static final class MoveRecord {
        final long timestamp;

        MoveRecord(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    static final class MoveState {
        final ArrayDeque<MoveRecord> moves = new ArrayDeque<>();
        long teleportTime = 0;
        private int streak = 0;
        int impossibleMoves = 0;

        private void recordMove(long timestamp) {
            moves.addLast(new MoveRecord(timestamp));
            // Keeps only the 10 most recent move timestamps.
            if (moves.size() > 10) {
                moves.removeFirst();
            }
        }

        private void setTeleportTime(long time) {
            teleportTime = time;
        }

        private long getTeleportTime() {
            return teleportTime;
        }

        /**
         * A teleport time of 0 means no teleport has been recorded. Otherwise the suppression
         * lasts 1000 ms.
         */
        private boolean recentlyTeleported() {
            return teleportTime > 0 && System.currentTimeMillis() - teleportTime < 1000;
        }

        private void incrementStreak() {
            streak++;
        }

        private int getStreak() {
            return streak;
        }

        private void resetStreak() {
            streak = 0;
        }

        /**
         * A move is impossible in either of two cases: it is longer than groundCap and also
         * changes height by more than 8 blocks, or it is longer than 20 blocks. For example, with
         * a cap of 17, an 18-block move rising 9 blocks is true, a flat 18-block move is false,
         * and a 21-block move is true.
         */
        private static boolean isImpossibleDisplacement(Location from, Location to, double groundCap) {
            if (from == null || to == null) return false;
            // Locations in different worlds have no distance, so such a pair is never impossible.
            // This test also keeps from.distance from being called across worlds.
            if (from.getWorld() != to.getWorld()) return false;

            double distance = from.distance(to);
            double verticalDiff = to.getY() - from.getY();

            // Impossible: displacement above the cap combined with a vertical change of more than 8 blocks
            if (distance > groundCap && Math.abs(verticalDiff) > 8.0) {
                return true;
            }

            // Moving an absurd distance in one move regardless of ground
            if (distance > 20.0) {
                return true;
            }

            return false;
        }

        private void incrementImpossible() {
            impossibleMoves++;
        }

        private int getImpossible() {
            return impossibleMoves;
        }

        private void resetImpossible() {
            impossibleMoves = 0;
        }

        private double movesPerSecond() {
            if (moves.size() < 2) return 0;
            long first = moves.peekFirst().timestamp;
            long last = moves.peekLast().timestamp;
            long timeDiff = last - first;
            if (timeDiff <= 0) return 0;
            return (moves.size() * 1000.0) / timeDiff;
        }
    }

    // ===== Event Handlers =====

    @EventHandler
    public final void onPlayerMove(PlayerMoveEvent event) {
        if (!plugin.enabled) return;
        if (!plugin.isCheckEnabled("misc", "protocol")) return;

        Player player = event.getPlayer();

        if (player.getGameMode() != GameMode.SURVIVAL) return;

        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;

        // Skip if player is flying or gliding
        if (player.isFlying() && player.getAllowFlight()) return;
        if (player.isGliding()) return;
        if (player.isSwimming()) return;
        if (player.isRiptiding()) return;
        if (player.getVehicle() != null) return;

        // Skip while in liquid or shortly after joining
        if (data.isInLiquid()) return;
        long sinceJoin = data.getTimeSinceJoin();
        // A negative time since join is not skipped, so those moves are still checked.
        if (sinceJoin >= 0 && sinceJoin < 2000) return;

        MoveState state = histories.computeIfAbsent(player.getUniqueId(), k -> new MoveState());

        long now = System.currentTimeMillis();

        // The move is recorded before the teleport and suppression returns, so skipped moves still
        // enter the history.
        state.recordMove(now);

        Location from = event.getFrom();
        Location to = event.getTo();

        // A displacement of more than 30 blocks is treated as a teleport
        if (from != null && to != null && from.getWorld() == to.getWorld() && from.distanceSquared(to) > 900.0) {
            // Comparing the squared distance with 900 means more than 30 blocks, without a square
            // root. Such a move never counts as impossible, and it also starts the one-second
            // suppression.
            state.setTeleportTime(now);
            return;
        }

        // Impossible displacement check
        double maxHDist = 15;

        // Additional forgiveness for pings
        int ping = data.getPing();
        // The cap grows by one block per 50 ms of ping. For example, a ping of 100 gives 15 + 2 =
        // 17.
        maxHDist += ping / 50.0;

        // Recently teleported -> skip the check
        if (state.recentlyTeleported()) {
            return;
        }

        // ===== Impossible Displacement =====
        boolean impossible = MoveState.isImpossibleDisplacement(from, to, maxHDist);

        if (impossible) {
            state.incrementImpossible();

            // Normal moves do not lower the count, so any three impossible moves flag, however far
            // apart they are. The count then starts again from zero.
            if (state.getImpossible() >= 3) {
                plugin.flag(player, "Protocol",
                        "impossible-move-sequence",
                        null);
                state.resetImpossible();
            }
        }
    }

    @EventHandler
    public final void onPlayerTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();
        MoveState state = histories.computeIfAbsent(player.getUniqueId(), k -> new MoveState());
        // Any teleport event starts the same one-second suppression as a move of more than 30
        // blocks.
        state.setTeleportTime(System.currentTimeMillis());
    }

    @EventHandler
    public final void onPlayerQuit(PlayerQuitEvent event) {
        removeState(event.getPlayer().getUniqueId());
    }

    /**
     * Drops the player's state, so a rejoin starts with no history and no teleport time.
     */
    private void removeState(UUID uuid) {
        histories.remove(uuid);
    }
}
