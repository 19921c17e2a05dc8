/*
 * Decides whether movement and combat checks should run for a player given their state and the
 * blocks around them, computes a per-player lag tolerance from ping history and server TPS, and
 * runs statistical tests on action timestamps. Ping history lives in a concurrent map keyed by
 * player UUID. computeLagAllowance creates a tracker on first use and records a sample on every
 * call, and removeTracker discards it. isTimingSuspicious turns timestamps into intervals and
 * applies entropy, variation, autocorrelation, periodicity and spread tests in that order,
 * returning true at the first one that fires.
 */
package com.alpha.alphaac.checks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class CheatChecks {

    /**
     * One PingTracker per player. Because the map is concurrent, computeIfAbsent creates at most
     * one tracker per UUID even when callers race.
     */
    private final Map<UUID, PingTracker> trackers = new ConcurrentHashMap<>();

    /**
     * Weight of the newest sample in the ping moving average: each sample moves the average a
     * quarter of the way toward itself.
     */
    private static final double SMOOTHING_ALPHA = 0.25;
    /**
     * Steepness of the logistic ping curve centred on 150 ms.
     */
    private static final double LOGISTIC_K = 0.012;
    /**
     * Bits. Ten buckets allow at most about 3.32 bits when all are equally filled, so 2.2 means
     * intervals crowd into few buckets.
     */
    private static final double ENTROPY_THRESHOLD = 2.2;
    /**
     * Limit for lag-1 autocorrelation of intervals; values near 1 mean each interval closely
     * predicts the next.
     */
    private static final double AUTOCORRELATION_THRESHOLD = 0.82;

    /**
     * Returns false when the player's state makes the named check unreliable, and true for any
     * check name not listed. Each case tests the same conditions, in the same order, as
     * isSpeedExempt, isVerticalExempt, isCombatExempt and isJesusExempt respectively, with the
     * result negated.
     */
    private static boolean isCheckApplicable(Player player, String checkType) {
        switch (checkType) {
            case "Speed":
                if (player.getVehicle() != null) return false;
                if (player.isRiptiding()) return false;
                if (player.isGliding()) return false;
                if (player.isFlying() && player.getAllowFlight()) return false;
                // Reads the block one full block below the feet position, which is the block the
                // player stands on.
                Material blockUnderSpeed = player.getLocation().clone().subtract(0, 1, 0).getBlock().getType();
                if (blockUnderSpeed == Material.SLIME_BLOCK) return false;
                if (blockUnderSpeed == Material.ICE || blockUnderSpeed == Material.PACKED_ICE ||
                    blockUnderSpeed == Material.BLUE_ICE || blockUnderSpeed == Material.FROSTED_ICE) {
                    return false;
                }
                PotionEffectType speedType = PotionEffectType.SPEED;
                // Amplifier counts from 0, so 4 or more means Speed V or stronger. Weaker Speed
                // effects leave the check active.
                if (speedType != null && player.hasPotionEffect(speedType)) {
                    PotionEffect effect = player.getPotionEffect(speedType);
                    if (effect != null && effect.getAmplifier() >= 4) {
                        return false;
                    }
                }
                if (player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) return false;
                break;
            case "Fly":
                if (player.isGliding()) return false;
                if (player.isSwimming()) return false;
                if (player.isClimbing()) return false;
                if (player.isFlying() && player.getAllowFlight()) return false;
                if (player.getVehicle() != null) return false;
                if (player.hasPotionEffect(PotionEffectType.LEVITATION)) return false;
                if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) return false;
                if (player.isRiptiding()) return false;
                if (!player.hasGravity()) return false;
                // The location is cloned before subtract so that loc still holds the feet position
                // for the block lookup further down.
                Location loc = player.getLocation();
                Material blockUnderFly = loc.clone().subtract(0, 1, 0).getBlock().getType();
                if (blockUnderFly == Material.SLIME_BLOCK || blockUnderFly == Material.HONEY_BLOCK) return false;
                // Matching on the end of the material name covers every bed colour with one test,
                // and not bedrock.
                if (blockUnderFly.name().endsWith("_BED")) return false;
                Material blockAtPlayer = loc.getBlock().getType();
                if (blockAtPlayer == Material.COBWEB || blockAtPlayer == Material.POWDER_SNOW) return false;
                // A substring test, so any material whose name contains WATER or LAVA counts, not
                // only those two exact materials.
                if (blockAtPlayer.name().contains("WATER") || blockAtPlayer.name().contains("LAVA")) return false;
                break;
            case "Killaura":
                if (player.getVehicle() != null) return false;
                if (player.isRiptiding()) return false;
                if (player.getGameMode() == GameMode.CREATIVE) return false;
                break;
            case "Jesus":
                Location jesusLoc = player.getLocation();
                // Jesus probes only 0.05 below the feet, within the lily pad's height of about 0.09,
                // so the lily pad a player stands on is found.
                Material blockUnder = jesusLoc.clone().subtract(0, 0.05, 0).getBlock().getType();
                if (blockUnder == Material.LILY_PAD) return false;
                if (player.getVehicle() != null) return false;
                if (player.isSwimming()) return false;
                if (player.isInWater()) return false;
                if (player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) return false;
                if (player.getInventory().getBoots() != null &&
                    player.getInventory().getBoots().getEnchantments().containsKey(Enchantment.FROST_WALKER)) {
                    return false;
                }
                Material blockAtJesus = jesusLoc.getBlock().getType();
                if (blockAtJesus.name().contains("BUBBLE")) return false;
                // The block one above the feet, at head height. Water there means the player is
                // submerged rather than walking on the surface.
                Block aboveBlock = jesusLoc.clone().add(0, 1, 0).getBlock();
                if (aboveBlock.getType() == Material.WATER || aboveBlock.getType().name().contains("WATER")) return false;
                break;
        }
        return true;
    }

    /**
     * True when vertical motion is not plain gravity: gliding, swimming, climbing, allowed flight,
     * riding, levitation or slow falling, riptide, no gravity, a bouncy or sticky block
     * underneath, or a cobweb, powder snow or liquid at the feet.
     */
    private static boolean isVerticalExempt(Player player) {
        if (player.isGliding()) return true;
        if (player.isSwimming()) return true;
        if (player.isClimbing()) return true;
        if (player.isFlying() && player.getAllowFlight()) return true;
        if (player.getVehicle() != null) return true;
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) return true;
        if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) return true;
        if (player.isRiptiding()) return true;
        if (!player.hasGravity()) return true;

        Location loc = player.getLocation();
        Material blockUnder = loc.clone().subtract(0, 1, 0).getBlock().getType();
        if (blockUnder == Material.SLIME_BLOCK || blockUnder == Material.HONEY_BLOCK) return true;
        if (blockUnder.name().endsWith("_BED")) return true;

        Material blockAtPlayer = loc.getBlock().getType();
        if (blockAtPlayer == Material.COBWEB || blockAtPlayer == Material.POWDER_SNOW) return true;
        if (blockAtPlayer.name().contains("WATER") || blockAtPlayer.name().contains("LAVA")) return true;
        return false;
    }

    /**
     * True when horizontal speed can legitimately be high: riding, riptide, gliding, allowed
     * flight, slime or any ice underneath, Speed V or above, or Dolphin's Grace.
     */
    private static boolean isSpeedExempt(Player player) {
        if (player.getVehicle() != null) return true;
        if (player.isRiptiding()) return true;
        if (player.isGliding()) return true;
        if (player.isFlying() && player.getAllowFlight()) return true;
        Material blockUnder = player.getLocation().clone().subtract(0, 1, 0).getBlock().getType();
        if (blockUnder == Material.SLIME_BLOCK) return true;
        if (blockUnder == Material.ICE || blockUnder == Material.PACKED_ICE ||
            blockUnder == Material.BLUE_ICE || blockUnder == Material.FROSTED_ICE) return true;
        PotionEffectType speedType = PotionEffectType.SPEED;
        if (speedType != null && player.hasPotionEffect(speedType)) {
            PotionEffect effect = player.getPotionEffect(speedType);
            if (effect != null && effect.getAmplifier() >= 4) return true;
        }
        if (player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) return true;
        return false;
    }

    /**
     * True when standing on the water surface has a legitimate cause. The lily pad probe is only
     * 0.05 below the feet, as in the Jesus case above.
     */
    private static boolean isJesusExempt(Player player) {
        Location loc = player.getLocation();
        Material blockUnder = loc.clone().subtract(0, 0.05, 0).getBlock().getType();
        if (blockUnder == Material.LILY_PAD) return true;
        if (player.getVehicle() != null) return true;
        if (player.isSwimming()) return true;
        if (player.isInWater()) return true;
        if (player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) return true;
        if (player.getInventory().getBoots() != null &&
            player.getInventory().getBoots().getEnchantments().containsKey(Enchantment.FROST_WALKER)) return true;
        Material blockAtPlayer = loc.getBlock().getType();
        if (blockAtPlayer.name().contains("BUBBLE")) return true;
        Block aboveBlock = loc.clone().add(0, 1, 0).getBlock();
        if (aboveBlock.getType() == Material.WATER || aboveBlock.getType().name().contains("WATER")) return true;
        return false;
    }

    /**
     * Package-private, unlike the other exemption helpers. Creative players are exempt along with
     * riders and riptiders.
     */
    static boolean isCombatExempt(Player player) {
        if (player.getVehicle() != null) return true;
        if (player.isRiptiding()) return true;
        if (player.getGameMode() == GameMode.CREATIVE) return true;
        return false;
    }

    // Tolerance from smoothed ping, ping jitter and server TPS, scaled up for pings above 200 ms
    private double computeLagAllowance(Player player, double tps) {
        UUID uuid = player.getUniqueId();
        // Negative ping readings are clamped to 0 before they reach the tracker.
        int ping = Math.max(0, player.getPing());
        PingTracker t = trackers.computeIfAbsent(uuid, k -> new PingTracker());
        // The sample is recorded before the tracker is read, so the current ping already counts in
        // the smoothed value and the jitter.
        t.addSample(ping);
        double smooth = t.getSmoothedPing();
        double jitter = t.getJitter();
        double logisticPingFactor = pingFactor(smooth);
        // Jitter contributes 0.001 per millisecond, reaching the 0.2 cap at 200 ms of jitter.
        double jitterFactor = Math.min(0.2, jitter / 1000.0);
        // A TPS of 0 gives the full 0.4 and 20 gives nothing; values above 20 make this
        // term negative.
        double tpsFactor = (1.0 - (tps / 20.0)) * 0.4;
        // Example: smoothed ping 150 gives 0.5, jitter 50 gives 0.05 and TPS 0 gives 0.4,
        // so base is 1.0 with the constant 0.05.
        double base = logisticPingFactor + jitterFactor + tpsFactor + 0.05;
        // The extra scale uses the raw current ping, not the smoothed one, so a single spike above
        // 200 ms enlarges the allowance at once.
        if (ping > 200) {
            // Grows 0.003 per millisecond over 200. Ping 300 gives 1.3, and the 2.0 cap is reached
            // from about 534 ms.
            double scale = Math.min(2.0, 1.0 + (ping - 200) * 0.003);
            base *= scale;
        }
        return base;
    }

    /**
     * Logistic curve between 0 and 1. Ping 0 gives about 0.14, 150 gives 0.5 and 300 gives about
     * 0.86.
     */
    private static double pingFactor(double ping) {
        return 1.0 / (1.0 + Math.exp(-LOGISTIC_K * (ping - 150.0)));
    }

    /**
     * Sample autocorrelation at the given lag: the lagged cross products are summed over n - lag
     * pairs and divided by the total squared deviation over all n values. Returns 0 for fewer than
     * lag + 10 values or for a constant series.
     */
    private static double autocorrelation(List<Double> values, int lag) {
        if (values.size() < lag + 10) return 0.0;
        int n = values.size();
        double mean = values.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        double num = 0.0, den = 0.0;
        for (int i = 0; i < n; i++) {
            den += Math.pow(values.get(i) - mean, 2);
        }
        for (int i = 0; i < n - lag; i++) {
            num += (values.get(i) - mean) * (values.get(i + lag) - mean);
        }
        if (den == 0) return 0.0;
        return num / den;
    }

    // Interquartile range test with the usual 1.5 * IQR fences
    private static boolean hasOutliers(List<Double> values) {
        if (values.size() < 4) return false;
        List<Double> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        int n = sorted.size();
        // Quartiles are taken by index, without interpolation. For n = 8 they are the sorted
        // values at indexes 2 and 6.
        double q1 = sorted.get(n / 4);
        double q3 = sorted.get(3 * n / 4);
        double iqr = q3 - q1;
        double lowerBound = q1 - 1.5 * iqr;
        double upperBound = q3 + 1.5 * iqr;
        // The original list is scanned against the fences. Order does not matter, since any single
        // value outside returns true.
        for (double val : values) {
            if (val < lowerBound || val > upperBound) return true;
        }
        return false;
    }

    private static int getClampedPing(Player player) {
        // Applies the same clamp as computeLagAllowance.
        return Math.max(0, player.getPing());
    }

    // Shannon entropy in bits over ten equal-width buckets between min and max
    private static double computeEntropy(List<Long> intervals) {
        // Fewer than five intervals give 0.
        if (intervals.size() < 5) return 0.0;
        Map<Long, Integer> freq = new HashMap<>();
        long min = Collections.min(intervals);
        long max = Collections.max(intervals);
        // Integer division with a floor of 1. For min 100 and max 150 the bucket size is 5, and
        // the maximum lands in bucket index 10.
        long bucketSize = Math.max(1, (max - min) / 10);
        for (long interval : intervals) {
            long bucket = (interval - min) / bucketSize;
            freq.put(bucket, freq.getOrDefault(bucket, 0) + 1);
        }
        double entropy = 0.0;
        int n = intervals.size();
        for (int count : freq.values()) {
            if (count > 0) {
                double p = (double) count / n;
                // Dividing by ln 2 converts to bits. A list of identical intervals fills one
                // bucket and gives 0.
                entropy -= p * Math.log(p) / Math.log(2);
            }
        }
        return entropy;
    }

    /**
     * Computes autocorrelation at lags 1 to 5 and keeps the highest positive one. When none is
     * positive, the best lag stays -1 and the strength stays 0. Fifteen values are required, which
     * also satisfies autocorrelation's lag + 10 minimum for every lag tried.
     */
    private static PeriodicityResult detectPeriodicity(List<Double> series) {
        if (series.size() < 15) return new PeriodicityResult(new double[0], -1, 0.0);
        double[] corrs = new double[5];
        int bestLag = -1;
        double maxCorr = 0.0;
        for (int lag = 1; lag <= 5; lag++) {
            corrs[lag - 1] = autocorrelation(series, lag);
            if (corrs[lag - 1] > maxCorr) {
                maxCorr = corrs[lag - 1];
                bestLag = lag;
            }
        }
        return new PeriodicityResult(corrs, bestLag, maxCorr);
    }

    /**
     * Expects timestamps in time order. Twelve timestamps yield eleven intervals, but the
     * autocorrelation and periodicity tests need twelve intervals and the entropy, variation and
     * spread tests need fifteen.
     */
    static boolean isTimingSuspicious(List<Long> timestamps) {
        if (timestamps.size() < 12) return false;
        List<Long> intervals = new ArrayList<>();
        for (int i = 1; i < timestamps.size(); i++) {
            intervals.add(timestamps.get(i) - timestamps.get(i - 1));
        }
        double entropy = computeEntropy(intervals);
        if (entropy < ENTROPY_THRESHOLD && intervals.size() >= 15) return true;
        // The mean is the long sum divided by the count, so any fraction is dropped before
        // variance and cv are computed.
        long mean = intervals.stream().mapToLong(Long::longValue).sum() / intervals.size();
        double variance = intervals.stream().mapToDouble(i -> Math.pow(i - mean, 2)).average().orElse(0.0);
        double stdDev = Math.sqrt(variance);
        double cv = mean > 0 ? stdDev / mean : 0.0;
        // Coefficient of variation under 0.1. For example, intervals averaging 100 ms with a
        // standard deviation of 8 give 0.08 and are flagged.
        if (cv < 0.1 && intervals.size() >= 15) return true;
        List<Double> intervalsDouble = new ArrayList<>();
        for (long i : intervals) intervalsDouble.add((double) i);
        double autocorr1 = CheatChecks.autocorrelation(intervalsDouble, 1);
        if (autocorr1 > AUTOCORRELATION_THRESHOLD && intervals.size() >= 12) return true;
        PeriodicityResult periodicity = CheatChecks.detectPeriodicity(intervalsDouble);
        if (periodicity.isStrongPeriodicity() && intervals.size() >= 12) return true;
        boolean hasOutliers = CheatChecks.hasOutliers(intervalsDouble);
        // Flags intervals that have no IQR outliers and a standard deviation under 3.5 ms, that
        // is, a tight and uniform rhythm.
        if (!hasOutliers && stdDev < 3.5 && intervals.size() >= 15) return true;
        return false;
    }

    /**
     * The next computeLagAllowance call for this player starts a new tracker, seeded by its first
     * sample.
     */
    private void removeTracker(UUID uuid) {
        trackers.remove(uuid);
    }

    static final class PingTracker {
        /**
         * The capacity 50 matches the window that addSample trims to.
         */
        final Deque<Integer> pingHistory = new ArrayDeque<>(50);
        double smoothedPing = 0.0;
        boolean initialized = false;

        // Keeps the last 50 samples and an exponential moving average of ping
        private void addSample(int ping) {
            pingHistory.addLast(ping);
            if (pingHistory.size() > 50) pingHistory.pollFirst();
            // The first sample seeds the average, so it does not climb up from 0.
            if (!initialized) {
                smoothedPing = ping;
                initialized = true;
            } else {
                // Example: an average of 100 and a new sample of 200 give 0.25 * 200 + 0.75 * 100
                // = 125.
                smoothedPing = SMOOTHING_ALPHA * ping + (1 - SMOOTHING_ALPHA) * smoothedPing;
            }
        }

        private double getSmoothedPing() {
            return smoothedPing;
        }

        // Standard deviation of the absolute differences between consecutive samples
        public final double getJitter() {
            // Samples 100, 120, 100, 120 give deltas 20, 20, 20 and a jitter of 0: a steady swing
            // counts as no jitter, and only uneven changes raise it.
            if (pingHistory.size() < 2) return 0.0;
            List<Integer> list = new ArrayList<>(pingHistory);
            List<Integer> deltas = new ArrayList<>();
            for (int i = 1; i < list.size(); i++) {
                deltas.add(Math.abs(list.get(i) - list.get(i - 1)));
            }
            double mean = deltas.stream().mapToInt(Integer::intValue).average().orElse(0.0);
            double variance = deltas.stream().mapToDouble(d -> Math.pow(d - mean, 2)).average().orElse(0.0);
            return Math.sqrt(variance);
        }
    }

    /**
     * Holds the autocorrelation for each tried lag, the best lag and its value as strength. An
     * empty array with lag -1 marks a series that was too short.
     */
    public static final class PeriodicityResult {
        /**
         * Its 0.7 limit applies to whichever of lags 1 to 5 scored highest, whereas the separate
         * lag-1 test uses 0.82.
         */
        private boolean isStrongPeriodicity() {
            return strength > 0.7;
        }

        private double[] autocorrelations;
        private int lag;
        public final double strength;

        public PeriodicityResult(double[] autocorrelations, int lag, double strength) {
            this.autocorrelations = autocorrelations;
            this.lag = lag;
            this.strength = strength;
        }
    }
}
