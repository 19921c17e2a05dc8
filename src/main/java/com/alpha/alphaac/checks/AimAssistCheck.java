/*
 * Scores a player's recent rotation samples for signs of aim assistance and flags the player once
 * a per-player buffer passes a threshold. runCheck first drains the buffer and returns for idle,
 * exempt, laggy or under-sampled players. It then takes an approximate GCD of the yaw deltas,
 * turns it into an estimated sensitivity and measures yaw variance. A tiny GCD, or a mid-range GCD
 * with an off-grid sensitivity and near-constant deltas, raises the buffer, and anything else
 * lowers it.
 */
package com.alpha.alphaac.checks;

import com.alpha.alphaac.Main;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class AimAssistCheck implements Check {

    private static final int    MIN_SAMPLES = 20;
    private static final double MAX_IDLE_MS = 2000.0;

    @Override public final String getCheckName() { return "AimAssist"; }
    @Override public final String getCategory()  { return "combat"; }

    @Override
    public final void runCheck(Player player, PlayerData data, Object event) {
        // Each gate drains the buffer by its own amount and returns, so a player out of combat for
        // over 2 seconds loses 0.05 per call while an exempt or high-ping one loses 0.3.
        if (System.currentTimeMillis() - data.lastCombatTime > MAX_IDLE_MS) {
            data.decreaseBuffer("AimAssist", 0.05); return;
        }
        if (data.rotationExempt || data.isLagging() || data.getPing() > 125 || data.getAimDeviation() > 45.0) {
            data.decreaseBuffer("AimAssist", 0.3); return;
        }
        if (data.aimSamples.size() < 12) {
            data.decreaseBuffer("AimAssist", 0.2); return;
        }
        if (data.rotationCount < 18) {
            data.decreaseBuffer("AimAssist", 0.2); return;
        }

        List<Float> yawDeltas   = data.yawDeltas;
        List<Float> pitchDeltas = data.pitchDeltas;
        // Too few deltas returns without touching the buffer, unlike the gates above.
        if (yawDeltas.size() < MIN_SAMPLES || pitchDeltas.size() < MIN_SAMPLES) return;

        // ── 1. GCD check ─────────────────────────────────────────────────────
        double yawGcd   = computeGcd(yawDeltas);

        // ── 2. Sensitivity grid ───────────────────────────────────────────────
        double sens       = estimateSensitivity(yawGcd);
        boolean onGrid    = isOnSensitivityGrid(sens);

        // ── 3. Delta variance ─────────────────────────────────────────────────
        double yawVar   = variance(yawDeltas);

        // A near-zero GCD means the yaw steps share no mouse step. gcd() stops above 0.001, and the
        // smallest mouse step (sensitivity 0) is about 0.0096, so near zero is below 0.005.
        boolean definitive = yawGcd > 0 && yawGcd < 0.005;
        // Sensitivity off the usual grid together with very steady yaw deltas
        boolean offGrid = !onGrid && yawGcd > 0.04 && yawGcd < 0.60
                && yawVar < 0.0001;

        if (!definitive && !offGrid) {
            data.decreaseBuffer("AimAssist", 0.85);
            return;
        }

        // From zero and with no decreases in between, a definitive result needs six passes to
        // exceed 8 (6 × 1.5 = 9) and an off-grid one needs nineteen to exceed 12 (19 × 0.65 ≈
        // 12.35).
        data.increaseBuffer("AimAssist", definitive ? 1.5 : 0.65);

        if (data.getBuffer("AimAssist") > (definitive ? 8.0 : 12.0)) {
            Main plugin = JavaPlugin.getPlugin(Main.class);
            if (plugin.flagLimiter.canFlag(data, "AimAssist")) {
                String info = definitive
                        ? String.format("robotic-gcd (gcd=%.6f)", yawGcd)
                        : String.format("invalid-sensitivity-grid (gcd=%.4f sens=%.3f var=%.6f)",
                        yawGcd, sens, yawVar);
                plugin.flag(player, "AimAssist", info, null);
            }
            data.resetBuffer("AimAssist", definitive ? 4.0 : 6.0);
        }
    }

    /** Estimates the mouse sensitivity from a rotation GCD; -1 if the GCD is not positive. */
    private static double estimateSensitivity(double gcd) {
        // Example: gcd 0.15 gives step 0.125, cube root 0.5, and (0.5 − 0.2) / 0.6 = 0.5; results
        // are clamped to [0, 1].
        double step = gcd / 0.15 / 8.0;
        if (step <= 0.0) return -1.0;
        return Math.max(0.0, Math.min(1.0, (Math.cbrt(step) - 0.2) / 0.6));
    }

    private static boolean isOnSensitivityGrid(double s) {
        if (s < 0 || s > 1.0) return false;
        double scaled = s * 200;
        // Accepts s within 0.001 of a multiple of 0.005 (0.2 / 200). Every grid entry is such a
        // multiple, so the loop only widens the tolerance to 0.01 around those values.
        if (Math.abs(scaled - Math.round(scaled)) < 0.2) return true;
        double[] grid = { 0.5, 1.0, 0.0, 0.25, 0.75, 0.3, 0.4, 0.6, 0.7, 0.8,
                0.2, 0.9, 0.15, 0.35, 0.45, 0.55, 0.65, 0.85 };
        for (double g : grid) {
            if (Math.abs(s - g) < 0.01) return true;
        }
        return false;
    }

    private static double computeGcd(List<Float> deltas) {
        if (deltas.size() < 2) return 0;
        // Only the twelve or fewer smallest magnitudes above 0.005 feed the GCD; zero and tiny
        // deltas are dropped so they cannot collapse the result.
        List<Double> nonZero = deltas.stream()
                .map(d -> (double) Math.abs(d))
                .filter(d -> d > 0.005)
                .sorted()
                .collect(Collectors.toList());
        if (nonZero.size() < 2) return 0;
        double result = nonZero.get(0);
        for (int i = 1; i < Math.min(nonZero.size(), 12); i++) {
            result = gcd(result, nonZero.get(i));
        }
        return result;
    }

    private static double gcd(double a, double b) {
        // Euclid's algorithm on doubles stops once the remainder is 0.001 or less, because
        // remainders rarely reach exact zero. Example: gcd(0.3, 0.45) steps through 0.45, 0.3,
        // 0.15 and returns about 0.15.
        while (b > 0.001) { double t = b; b = a % b; a = t; }
        return a;
    }

    private static double variance(List<Float> v) {
        double mean   = v.stream().mapToDouble(Float::doubleValue).average().orElse(0);
        // Population variance, dividing by the count; an empty list gives 0.
        return v.stream().mapToDouble(d -> Math.pow(d - mean, 2)).average().orElse(0);
    }
}
