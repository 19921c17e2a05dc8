package com.alpha.alphaac.checks;

import com.alpha.alphaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

/**
 * Predicts expected positions for each player from friction, gravity and
 * jump physics, and measures how far the reported position deviates from
 * the previous prediction.
 */
public final class MotionPredictor {

    /**
     * Result of one predict call; zero() is returned for exempt players and after a reset.
     */
    public static final class PredictedMotion {
        /** Distance between the predicted and the reported position */
        private double traveled;
        /** Excess beyond the prediction threshold - positive means suspicious */
        private double excess;
        /** Smoothed excess for trend detection */
        public final double smoothedExcess;

        public PredictedMotion(double traveled, double excess, double smoothedExcess) {
            this.traveled = traveled;
            this.excess   = excess;
            this.smoothedExcess = smoothedExcess;
        }

        public static PredictedMotion zero() {
            return new PredictedMotion(0, 0, 0);
        }
    }

    // ── Physics Constants ────────────────────────────────────────────────────

    /** Gravity acceleration in blocks/tick² */
    private static final double GRAVITY = 0.08;

    /** Vertical drag coefficient applied each tick */
    private static final double VERTICAL_DRAG = 0.98;

    /** Horizontal drag while airborne */
    private static final double AIR_DRAG = 0.91;

    private static final double WATER_FRICTION_DECAY = 0.15;

    // ── State ────────────────────────────────────────────────────────────────

    private final Map<UUID, MotionState> states = new ConcurrentHashMap<>();

    private final Main plugin;

    public MotionPredictor(Main plugin) {
        this.plugin = plugin;
    }

    // ── Per-player motion state ──────────────────────────────────────────────

    public static final class MotionState {
        /** Predicted position from last tick */
        double predictedX, predictedY, predictedZ;
        /** Last observed position */
        double lastX, lastY, lastZ;
        /** Was on ground last tick */
        boolean wasOnGround;
        /** Whether we have a prediction to compare against */
        boolean hasPrediction;
        /** Exponential moving average of the excess */
        double smoothedExcess;

        MotionState(double x, double y, double z) {
            resetTo(x, y, z);
        }

        /**
         * Clears hasPrediction so the next call measures no deviation, and restarts the moving
         * average. The predicted position and wasOnGround are kept.
         */
        final void resetTo(double x, double y, double z) {
            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;
            this.hasPrediction = false;
            this.smoothedExcess = 0.0;
        }
    }

    // ── Core prediction logic ────────────────────────────────────────────────

    /**
     * Compares the reported position with the last prediction, then predicts
     * the position for the next move.
     */
    private PredictedMotion predict(Player player, Location from, Location to,
                                    MovementData data) {
        // Skip creative/spectator, flying and riding players
        if (player.getGameMode() == GameMode.CREATIVE
            || player.getGameMode() == GameMode.SPECTATOR
            || player.isFlying()
            || player.getVehicle() != null) {
            // Dropping the state means a player leaving creative, flight or a vehicle starts over
            // instead of being compared with an old prediction.
            states.remove(player.getUniqueId());
            return PredictedMotion.zero();
        }

        UUID uuid = player.getUniqueId();
        // A new state starts at from, so the first call takes its velocity from from to to and
        // reports no deviation.
        MotionState state = states.computeIfAbsent(uuid,
            k -> new MotionState(from.getX(), from.getY(), from.getZ()));

        double reportedX = to.getX();
        double reportedY = to.getY();
        double reportedZ = to.getZ();

        // If the player moved a lot since last sample (teleport, respawn, etc.)
        // reset without flagging
        double jump = Math.sqrt(
            Math.pow(reportedX - state.lastX, 2) +
            Math.pow(reportedY - state.lastY, 2) +
            Math.pow(reportedZ - state.lastZ, 2));

        // A move of more than 5 blocks from the last sample restarts the state and reports zero.
        if (jump > 5.0) {
            state.resetTo(reportedX, reportedY, reportedZ);
            return PredictedMotion.zero();
        }

        double predictedTravel = 0;
        if (state.hasPrediction) {
            // Distance between last predicted position and current reported
            predictedTravel = Math.sqrt(
                Math.pow(reportedX - state.predictedX, 2) +
                Math.pow(reportedY - state.predictedY, 2) +
                Math.pow(reportedZ - state.predictedZ, 2));
        }

        // ── Simulate next position from current velocity ──
        double dx = reportedX - state.lastX;
        double dy = reportedY - state.lastY;
        double dz = reportedZ - state.lastZ;
        boolean onGround = player.isOnGround();

        // Ground friction multiplier
        double friction = onGround
            ? getGroundFriction(player)
            : AIR_DRAG;

        // Horizontal velocity carries over scaled by friction: the ground value on the ground,
        // 0.91 in the air.
        double nextX = dx * friction;
        double nextZ = dz * friction;
        // From rest in the air this gives (0 - 0.08) * 0.98 = -0.0784.
        double nextY = (dy - GRAVITY) * VERTICAL_DRAG;

        // In water the vertical value is replaced, not adjusted, and horizontal velocity is cut by
        // a further 0.8 after friction.
        if (player.isInWater()) {
            // Water has faster drag and reduced gravity
            nextY = (dy * 0.8) - 0.02;
            nextX *= 0.8;  nextZ *= 0.8;
        }

        // Grounded players never get a downward prediction. This runs after the water branch, so
        // it applies there too.
        if (onGround && nextY < 0) nextY = 0;

        // ── Jump boost prediction ──
        if (state.wasOnGround && dy > 0.4) {
            double jumpPower = 0.42;
            if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
                int lvl = player.getPotionEffect(
                    PotionEffectType.JUMP_BOOST).getAmplifier();
                jumpPower += 0.1 * (lvl + 1);
            }
            // The jump tick moved by the jump power; the next tick has lost gravity and drag.
            nextY = (jumpPower - GRAVITY) * VERTICAL_DRAG;
        }

        // Store for next comparison
        state.predictedX = reportedX + nextX;
        state.predictedY = reportedY + nextY;
        state.predictedZ = reportedZ + nextZ;
        state.hasPrediction = true;

        // ── Anomaly score ──
        // Threshold grows with ping and with low TPS
        double threshold = 0.05 + (data.getPing() - 30) * 0.002;
        // TPS below 19 adds 0.1.
        if (plugin.tpsMonitor.tps < 19.0) { threshold += 0.1; }

        // Only deviation past the threshold counts. The average keeps 85% of its old value, so a
        // steady excess of 1.0 starting from 0 gives 0.15, then 0.2775.
        double excess = Math.max(0, predictedTravel - threshold);

        // Smooth the anomaly score (exponential moving average).
        state.smoothedExcess = 0.85 * state.smoothedExcess + 0.15 * excess;

        // The last position and ground state are saved only after the prediction, since the
        // simulation above measures from the previous sample.
        state.lastX = reportedX;
        state.lastY = reportedY;
        state.lastZ = reportedZ;
        state.wasOnGround = onGround;

        return new PredictedMotion(predictedTravel, excess, state.smoothedExcess);
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static boolean isExempt(Player p) {
        // Same exemption conditions as at the start of predict.
        return p.getGameMode() == GameMode.CREATIVE
            || p.getGameMode() == GameMode.SPECTATOR
            || p.isFlying()
            || p.getVehicle() != null;
    }

    private static double getGroundFriction(Player player) {
        // Off the ground the air value applies; on the ground, the block 0.1 below the feet
        // decides.
        if (!player.isOnGround()) return AIR_DRAG;
        Material below = player.getLocation().clone()
            .subtract(0, 0.1, 0).getBlock().getType();
    
        if (below == Material.ICE || below == Material.PACKED_ICE
            || below == Material.BLUE_ICE) {
            // Ice keeps more velocity per tick than slime or ordinary blocks; lower values slow
            // the player faster.
            return 0.98 * AIR_DRAG;
        }
        if (below == Material.SLIME_BLOCK) return 0.8 * AIR_DRAG;
        return 0.6 * AIR_DRAG; // normal blocks
    }

    /**
     * Removes the stored state of a player.
     */
    private void removeState(UUID uuid) {
        // The next predict call for this player creates a fresh state from its from location.
        states.remove(uuid);
    }
}
