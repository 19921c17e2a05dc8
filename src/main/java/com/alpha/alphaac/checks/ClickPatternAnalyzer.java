/*
 * Finds clicking and aiming that are too regular by keeping a sliding window of samples per
 * player, keyed by UUID. One window holds the gaps in milliseconds between clicks, the other holds
 * yaw and pitch pairs. Once a window passes its size limit, each new sample drops the oldest one
 * and the window is checked again. A low standard deviation is reported through plugin.flag.
 */
package com.alpha.alphaac.checks;

import com.alpha.alphaac.Main;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public final class ClickPatternAnalyzer {

    private final Main plugin;
    private final Map<UUID, List<Long>> intervalsByPlayer = new ConcurrentHashMap<>();
    private final Map<UUID, List<float[]>> aimSamplesByPlayer = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastClickByPlayer = new ConcurrentHashMap<>();

    private ClickPatternAnalyzer(Main plugin) {
        this.plugin = plugin;
    }

    private void recordClick(Player player) {
        long now = System.currentTimeMillis();
        List<Long> intervals = this.intervalsByPlayer.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>());
        // put returns the previous click time, so a player's first click records no interval.
        Long last = this.lastClickByPlayer.put(player.getUniqueId(), now);
        if (last != null) {
            intervals.add(now - last);
        }
        // The list grows to 51, is trimmed back to 50, and is checked. From then on every click
        // checks exactly the last 50 intervals.
        if (intervals.size() > 50) {
            intervals.remove(0);
            this.checkClickVariance(player, intervals);
        }
    }

    // Flags click intervals that are too uniform for a human
    private void checkClickVariance(Player player, List<Long> intervals) {
        double mean = intervals.stream().mapToLong(Long::longValue).average().orElse(0.0);
        double stdDev = Math.sqrt(intervals.stream().mapToDouble(l -> Math.pow(l - mean, 2.0)).average().orElse(0.0));
        // A mean over 50 ms means fewer than 20 clicks per second on average. A mean of 100 ms
        // with a deviation of 3 ms is flagged; a deviation of 10 ms is not.
        if (stdDev < 4.0 && mean > 50.0) {
            this.plugin.flag(player, "AutoClicker (Statistical)", "std=" + String.format("%.2f", stdDev), null);
        }
    }

    private void recordAim(Player player, float yaw, float pitch) {
        UUID id = player.getUniqueId();
        this.aimSamplesByPlayer.computeIfAbsent(id, k -> new ArrayList<>()).add(new float[]{yaw, pitch});
        // Works like the click window: after trimming, every new sample checks the last 40 aim
        // samples.
        if (this.aimSamplesByPlayer.get(id).size() > 40) {
            this.aimSamplesByPlayer.get(id).remove(0);
            this.checkAimAssist(player, this.aimSamplesByPlayer.get(id));
        }
    }

    // Flags yaw changes whose sizes barely vary
    private void checkAimAssist(Player player, List<float[]> samples) {
        ArrayList<Float> yawChanges = new ArrayList<>();
        for (int i = 1; i < samples.size(); ++i) {
            float delta = Math.abs(samples.get(i)[0] - samples.get(i - 1)[0]);
            // Zero deltas (and NaN, which also fails the comparison) are skipped, so a still
            // camera adds nothing.
            if (!(delta > 0.0f)) continue;
            yawChanges.add(delta);
        }
        // At least 20 of the 39 possible deltas must be non-zero before the spread means anything.
        if (yawChanges.size() < 20) {
            return;
        }
        double stdDev = ClickPatternAnalyzer.stdDeviation(yawChanges);
        if (stdDev < 0.05) {
            this.plugin.flag(player, "AimAssist (Statistical)", "std=" + String.format("%.4f", stdDev), null);
        }
    }

    /**
     * Population standard deviation, dividing by the count. Fewer than two values give 0.
     */
    private static double stdDeviation(List<? extends Number> values) {
        if (values.size() < 2) {
            return 0.0;
        }
        double mean = ClickPatternAnalyzer.mean(values);
        return Math.sqrt(values.stream().mapToDouble(v -> Math.pow(v.doubleValue() - mean, 2.0)).average().orElse(0.0));
    }

    private static double mean(List<? extends Number> values) {
        return values.stream().mapToDouble(Number::doubleValue).average().orElse(0.0);
    }
}
