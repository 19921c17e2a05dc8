package com.alpha.alphaac.checks;

import com.alpha.alphaac.Main;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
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

/**
 * PathingCheck — Detects A* bot movement patterns using statistical anomalies.
 *
 * A* bots exhibit:
 * - Unnaturally stable rotation deltas
 * - Unnatural acceleration patterns
 * - Near-perfect jump timing
 */
public final class PathingCheck implements Check, Listener {

    private final Main plugin;

    // Per-player movement history
    private final Map<UUID, MovementHistory> histories = new ConcurrentHashMap<>();

    // Samples for analysis
    private static final int HISTORY_SIZE = 60; // ~3 seconds at 20 TPS
    /**
     * Moves shorter than this return before any history update, so the last yaw, speed and ground
     * state still describe the previous real move.
     */
    private static final double MIN_MOVE_DISTANCE = 0.01;

    public PathingCheck(final Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() { return "Pathing"; }

    @Override
    public String getCategory() { return "movement"; }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!this.plugin.enabled) return;
        if (!this.plugin.isCheckEnabled(getCategory(), getName().toLowerCase())) return;

        final Player player = event.getPlayer();
        // Only survival players are sampled, and elytra gliding is excluded.
        if (player.getGameMode() != GameMode.SURVIVAL) return;
        if (player.isGliding()) return;

        final MovementData md = this.plugin.getMovementData(player);
        if (md == null) return;

        final Location to = event.getTo();
        final Location from = event.getFrom();
        final double dx = to.getX() - from.getX();
        final double dz = to.getZ() - from.getZ();
        // This is horizontal distance only. For example, dx 0.3 and dz 0.4 give 0.5.
        final double horizontalDistance = Math.sqrt(dx * dx + dz * dz);

        if (horizontalDistance < MIN_MOVE_DISTANCE) return;

        final MovementHistory history = histories.computeIfAbsent(
                player.getUniqueId(), k -> new MovementHistory());

        // Track yaw angle and movement vector
        final float yaw = to.getYaw();
        // This is the raw difference of the two yaw values.
        final float yawDelta = Math.abs(yaw - history.lastYaw);

        // Differences of 0.01 or less, or 180 or more, are not recorded. The yaw window can
        // therefore hold fewer samples than the speed window.
        if (yawDelta > 0.01 && yawDelta < 180.0f) {
            history.yawDeltas.addLast(yawDelta);
            if (history.yawDeltas.size() > HISTORY_SIZE) history.yawDeltas.removeFirst();
        }

        // Track movement speed acceleration patterns
        final double speedDelta = Math.abs(horizontalDistance - history.lastSpeed);
        // Unlike yaw, a speed delta is recorded on every qualifying move.
        history.speedDeltas.addLast(speedDelta);
        if (history.speedDeltas.size() > HISTORY_SIZE) history.speedDeltas.removeFirst();

        // ── Bot Detection: Robotic rotation / acceleration ────────────────
        if (history.speedDeltas.size() >= HISTORY_SIZE) {
            // The speed window decides when this runs, so the yaw averages may cover a short or
            // empty window. When the yaw window is empty, its average is 0 and the yaw branch
            // cannot fire. Once the window is full, this runs on every move as a sliding check.
            checkRobotic(player, history);
        }

        // ── Bot Detection: Variance Anomaly in Movement Patterns ──────────
        // If player starts jumping at exactly the same intervals, it's A*
        final boolean onGround = md.isOnGround();
        // A jump counts as the tick the player leaves the ground. lastJumpTime holds the previous
        // take-off, so the first take-off only stores a time.
        if (!onGround && history.wasOnGround) {
            final long now = System.currentTimeMillis();
            if (history.lastJumpTime != 0) {
                final long jumpInterval = now - history.lastJumpTime;
                history.jumpIntervals.addLast(jumpInterval);
                // Up to the last 15 take-off gaps are kept, and analysis starts at 10.
                if (history.jumpIntervals.size() > 15) history.jumpIntervals.removeFirst();

                if (history.jumpIntervals.size() >= 10) {
                    checkPerfectJumps(player, md, history);
                }
            }
            history.lastJumpTime = now;
        }

        // These are stored after both checks, which compare against the previous move's values.
        history.lastYaw = yaw;
        history.lastSpeed = horizontalDistance;
        history.wasOnGround = onGround;
    }

    /**
     * Detect robotic movement patterns.
     * A* bots move in straight lines or perfect curves, causing unnaturally
     * consistent rotation deltas.
     */
    private void checkRobotic(final Player player, final MovementHistory history) {
        // These are population averages and variances over the current windows.
        final double avgYawDelta = history.yawDeltas.stream()
                .mapToDouble(Float::doubleValue).average().orElse(0);
        final double yawVariance = history.yawDeltas.stream()
                .mapToDouble(f -> Math.pow(f - avgYawDelta, 2)).average().orElse(0);

        final double avgSpeedDelta = history.speedDeltas.stream()
                .mapToDouble(Double::doubleValue).average().orElse(0);
        final double speedVariance = history.speedDeltas.stream()
                .mapToDouble(d -> Math.pow(d - avgSpeedDelta, 2)).average().orElse(0);

        // Low variance = consistent movement = bot
        // Legitimate players have high yaw variance (turning, looking around)
        if (yawVariance < 0.001 && avgYawDelta > 0.1) {
            // Yaw takes priority, and each call adds to only one branch. Both branches share one
            // suspicion value. From 0, seven calls reach 10.5 and flag. The reset to 5.0 means
            // four more calls (11.0) flag again.
            history.suspicion += 1.5;
            if (history.suspicion > 10.0) {
                this.plugin.flag(player, "Pathing",
                        "robotic-yaw-stability (var=" + String.format("%.6f", yawVariance) + ")", null);
                history.suspicion = 5.0;
            }
        } else if (speedVariance < 0.00001 && avgSpeedDelta > 0.001) {
            // Constant speed changes = scripted acceleration
            history.suspicion += 1.2;
            // The speed branch needs about eleven calls from 0 before it flags, and about six
            // after its reset to 6.0.
            if (history.suspicion > 12.0) {
                this.plugin.flag(player, "Pathing",
                        "robotic-acceleration (var=" + String.format("%.8f", speedVariance) + ")", null);
                history.suspicion = 6.0;
            }
        } else {
            // Suspicion decays by 0.2 per non-matching call and never drops below 0.
            history.suspicion = Math.max(0, history.suspicion - 0.2);
        }
    }

    /**
     * Detect perfect timing between jumps.
     * A* bots jump at exactly the same tick offset consistently.
     */
    private void checkPerfectJumps(final Player player, final MovementData md,
                                   final MovementHistory history) {
        final List<Long> intervals = new ArrayList<>(history.jumpIntervals);
        final double avgInterval = intervals.stream()
                .mapToLong(Long::longValue).average().orElse(0);

        final double stdDev = Math.sqrt(intervals.stream()
                .mapToDouble(l -> Math.pow(l - avgInterval, 2))
                .average().orElse(0));

        // Real players have variance in jump timing
        // Bots jump with near-perfect consistency
        if (stdDev < 2.0 && avgInterval > 100) { // < 2ms standard deviation = bot
            // A qualifying gap needs a population standard deviation under 2 ms and a mean gap
            // above 100 ms. After a flag the buffer is set to 4 rather than cleared, so repeat
            // flags come sooner.
            md.addBuffer("Pathing", 2.0);
            if (md.getBuffer("Pathing") > 8.0) {
                this.plugin.flag(player, "Pathing",
                        "perfect-jump-timing (stdDev=" + String.format("%.2f", stdDev) + "ms)", null);
                md.setBuffer("Pathing", 4.0);
            }
        }
    }

    @Override
    public void handle(Player player, MovementData data, Object event) {
        // Movement-only check
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        clearHistory(event.getPlayer());
    }

    private void clearHistory(final Player player) {
        histories.remove(player.getUniqueId());
    }

    /**
     * One history is kept per player UUID, created on the first qualifying move. wasOnGround
     * starts true, so a first move made in the air is treated as a take-off.
     */
    static final class MovementHistory {
        final Deque<Float>   yawDeltas       = new ArrayDeque<>();
        final Deque<Double>  speedDeltas     = new ArrayDeque<>();
        final Deque<Long>    jumpIntervals   = new ArrayDeque<>();
        long                 lastJumpTime    = 0;
        double               suspicion       = 0.0;
        boolean              wasOnGround     = true;
        float                lastYaw         = 0;
        double               lastSpeed       = 0;
    }

}
