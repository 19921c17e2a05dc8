package com.alpha.alphaac.checks;

import com.alpha.alphaac.Main;
import org.bstats.bukkit.Metrics;
import org.bstats.charts.AdvancedPie;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;

/**
 * Reports anonymised statistics to the bStats dashboard.
 */
public final class MetricsReporter {

    private final Main              plugin;
    private final Metrics           metrics;

    // check-name → number of confirmed flags since startup
    private final Map<String, AtomicInteger> flagCounts   = new ConcurrentHashMap<>();
    // total flags across all checks
    private final AtomicInteger              totalFlags   = new AtomicInteger(0);

    public MetricsReporter(Main plugin) {
        this.plugin  = plugin;
        this.metrics = new Metrics(plugin, 31002);

        // ── Chart 1: Flags per Check — Advanced Pie ───────────────────────────
        // bStats advanced pie needs a callable returning Map<String, Integer>.
        metrics.addCustomChart(new AdvancedPie("flags_per_check", () -> {
            // The map is rebuilt on each bStats collection. With no flags recorded yet it is sent
            // empty. Each counter is read on its own, so a flag recorded during the copy can
            // appear here but not yet in total_flags, or the other way round.
            final Map<String, Integer> result = new HashMap<>();
            for (Map.Entry<String, AtomicInteger> entry : flagCounts.entrySet()) {
                result.put(entry.getKey(), entry.getValue().get());
            }
            return result;
        }));

        // ── Chart 2: Total Flags — Single-Line ────────────────────────────────
        metrics.addCustomChart(new SingleLineChart("total_flags", totalFlags::get));

        // ── Chart 3: Bedrock Support — Simple Pie ─────────────────────────────
        // Enabled when the Floodgate plugin is active.
        metrics.addCustomChart(new SimplePie("bedrock_support", () ->
                Bukkit.getPluginManager().isPluginEnabled("floodgate") ? "Enabled" : "Disabled"));

        // ── Chart 4: Most Active Category — Simple Pie ───────────────────────
        metrics.addCustomChart(new SimplePie("most_flagged_category", () -> {
            // Buckets are chosen by substring of the lower-cased check name, tested in order. A
            // name containing both "fly" and "aura" counts only as Movement. Names matching no
            // group are left out of every bucket.
            int movement = 0, combat = 0, block = 0;
            for (Map.Entry<String, AtomicInteger> entry : flagCounts.entrySet()) {
                final String name  = entry.getKey().toLowerCase();
                final int    count = entry.getValue().get();
                if (name.contains("fly") || name.contains("speed") || name.contains("step") || name.contains("jump")) {
                    movement += count;
                } else if (name.contains("aura") || name.contains("reach") || name.contains("click")) {
                    combat   += count;
                } else if (name.contains("scaffold") || name.contains("place")) {
                    block    += count;
                }
            }
            // All comparisons are strict, so a tie for the top becomes "Other". For example,
            // movement 3, combat 3, block 1 gives "Other", and so does the all-zero case before
            // any flag.
            if (movement > combat && movement > block) return "Movement";
            if (combat   > movement && combat   > block) return "Combat";
            if (block    > movement && block    > combat) return "Block";
            return "Other";
        }));
    }

    /** Counts one confirmed flag for the given check to keep metrics up to date. */
    public final void recordFlag(final String checkName) {
        // Both counters are bumped on every call, so total_flags equals the sum of the per-check
        // counters once concurrent calls finish.
        totalFlags.incrementAndGet();
        // computeIfAbsent creates at most one counter per name, even when two threads flag a new
        // check at the same moment. ConcurrentHashMap rejects a null name.
        flagCounts.computeIfAbsent(checkName, k -> new AtomicInteger(0)).incrementAndGet();
    }
}
