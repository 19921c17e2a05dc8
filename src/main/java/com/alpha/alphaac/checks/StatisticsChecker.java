/*
 * Finds statistical anomalies in numeric per-player metrics that callers feed in by name.
 * recordSample keeps the latest 100 values per player and metric and scores each new value against
 * the earlier ones in its window. It flags a StatisticalAnomaly after enough extreme scores and
 * triggers checkCorrelations, which flags pairs of metrics whose windows move almost in lockstep.
 * Alert times are kept per metric or pair to space out reports.
 */
package com.alpha.alphaac.checks;

import com.alpha.alphaac.Main;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public final class StatisticsChecker {

    private final Main plugin;
    /**
     * One PlayerSamples per player UUID, created on the first sample and kept until removePlayer.
     */
    private final ConcurrentHashMap<UUID, PlayerSamples> samples = new ConcurrentHashMap<>();

    public StatisticsChecker(Main plugin) {
        this.plugin = plugin;

    }

    public final void recordSample(Player player, String metric, double value) {
        // Nothing is stored while statistics are disabled, so windows resume where they stopped.
        if (!plugin.statisticsEnabled) return;

        UUID uuid = player.getUniqueId();
        PlayerSamples samples = this.samples.computeIfAbsent(uuid, k -> new PlayerSamples());

        List<Double> metricSamples = samples.samples.computeIfAbsent(metric, k -> new ArrayList<>());
        metricSamples.add(value);

        // Drops the oldest value, so each window holds at most 100 with the newest last.
        if (metricSamples.size() > 100) {
            metricSamples.remove(0);
        }

        // Needs 30 values. Mean and deviation are of the values before the new one (a value inside
        // them could never score above 10 in a window of 100), and the 0.001 avoids dividing by zero
        // when all values are equal.
        if (metricSamples.size() >= 30) {
            List<Double> previous = metricSamples.subList(0, metricSamples.size() - 1);
            double mean = previous.stream().mapToDouble(Double::doubleValue).average().orElse(0);
            double std = Math.sqrt(
                    previous.stream()
                            .mapToDouble(v -> Math.pow(v - mean, 2))
                            .average()
                            .orElse(0)
            );

            // With an earlier mean of 5 and deviation of 0.5, a value of 11 scores |6/0.501| ≈
            // 11.98 and counts as an outlier.
            double z = Math.abs((value - mean) / (std + 0.001));

            if (z > 10.0) {
                samples.counts.compute(metric, (k, v) -> v == null ? 1 : v + 1);

                // The 26th outlier since the last reset attempts an alert. The counter returns to
                // 0 even when the 30-second cooldown suppresses the report, and the time is
                // stamped even if there is no player data to flag.
                if (samples.counts.get(metric) > 25) {
                    long now = System.currentTimeMillis();
                    long lastAlertTime = samples.lastAlertTimes.getOrDefault(metric, 0L);

                    if (now - lastAlertTime > 30000) {
                        if (plugin.getPlayerData(player) != null) {
                            plugin.flag(player, "StatisticalAnomaly",
                                    String.format("Anomaly in %s (z=%.2f)", metric, z),
                                    null);
                        }
                        samples.lastAlertTimes.put(metric, now);
                    }

                    samples.counts.put(metric, 0);
                }
            }
        }

        // Correlations run once three or more metrics exist and this metric's window length is a
        // multiple of 10; once a window is full at 100, that holds on every new value.
        if (samples.samples.size() >= 3) {
            if (metricSamples.size() % 10 == 0) {
                checkCorrelations(player);
            }
        }
    }

    private void checkCorrelations(Player player) {
        UUID uuid = player.getUniqueId();
        PlayerSamples samples = this.samples.get(uuid);
        if (samples == null || samples.samples.size() < 3) return;

        // Each unordered pair is compared once, named in the map's iteration order.
        String[] metrics = samples.samples.keySet().toArray(new String[0]);

        for (int i = 0; i < metrics.length; i++) {
            for (int j = i + 1; j < metrics.length; j++) {
                List<Double> s1 = samples.samples.get(metrics[i]);
                List<Double> s2 = samples.samples.get(metrics[j]);

                double corr = correlation(s1, s2);

                // A correlation above 0.95 in either direction counts, and each pair has its own
                // 60-second cooldown under the key corr_<first>_<second>.
                if (Math.abs(corr) > 0.95) {
                    String alertKey = "corr_" + metrics[i] + "_" + metrics[j];
                    long now = System.currentTimeMillis();
                    long lastAlertTime = samples.lastAlertTimes.getOrDefault(alertKey, 0L);

                    if (now - lastAlertTime > 60000) {
                        if (plugin.getPlayerData(player) != null) {
                            plugin.flag(player, "StatisticalAnomaly",
                                    String.format("Suspicious correlation between %s and %s (%.2f)",
                                            metrics[i], metrics[j], corr),
                                    null);
                        }
                        samples.lastAlertTimes.put(alertKey, now);
                    }
                }
            }
        }
    }

    private static double correlation(List<Double> x, List<Double> y) {
        // Windows of different lengths, or with fewer than 10 values, give 0 and never alert. The
        // result is the Pearson coefficient; the 0.001 keeps a constant window from dividing by
        // zero, and such a window yields 0.
        if (x.size() != y.size() || x.size() < 10) return 0;

        double meanX = x.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        double meanY = y.stream().mapToDouble(Double::doubleValue).average().orElse(0);

        double sumXY = 0, sumX2 = 0, sumY2 = 0;
        for (int i = 0; i < x.size(); i++) {
            double dx = x.get(i) - meanX;
            double dy = y.get(i) - meanY;
            sumXY += dx * dy;
            sumX2 += dx * dx;
            sumY2 += dy * dy;
        }

        return sumXY / Math.sqrt(sumX2 * sumY2 + 0.001);
    }

    public final void removePlayer(UUID uuid) {
        samples.remove(uuid);
    }

    /**
     * Windows per metric, outlier counts per metric, and last alert times keyed by metric name or
     * correlation key.
     */
    static final class PlayerSamples {
        Map<String, List<Double>> samples = new HashMap<>();
        Map<String, Integer> counts = new HashMap<>();
        Map<String, Long> lastAlertTimes = new HashMap<>();
    }
}
