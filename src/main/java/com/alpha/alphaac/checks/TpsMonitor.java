package com.alpha.alphaac.checks;

import com.alpha.alphaac.Main;

import java.util.LinkedList;

import org.bukkit.Bukkit;

/**
 * Measures real server TPS (Ticks Per Second).
 *
 * We schedule a synchronous repeating task and measure the wall-clock gap
 * between ticks. A well-running server will run at ~20 tps; an overloaded one lower.
 */
public final class TpsMonitor implements Runnable {

    private static final int  MAX_SAMPLES  = 20;
    private static final long TICK_MILLIS  = 50L;

    public final Main plugin;

    private final LinkedList<Double> tpsSamples  = new LinkedList<>();
    /** Volatile — may be read off the main thread. */
    public volatile double tps = 20.0;
    /**
     * This is set at construction, so the first sample measures from then rather than from a
     * previous tick.
     */
    private long lastRunTime = System.currentTimeMillis();

    public TpsMonitor(Main plugin) {
        this.plugin = plugin;
    }

    /** Start the sync task that samples TPS every game tick. */
    private void startMonitoring() {
        // Schedule on the main thread — this is critical for accurate measurement.
        Bukkit.getScheduler().runTaskTimer(this.plugin, this, 1L, 1L);
    }

    @Override
    public void run() {
        final long now   = System.currentTimeMillis();
        // Each sample is 1000 / delta, capped at 20. A 50 ms gap gives 20, 100 ms gives 10, 40 ms
        // is capped at 20, and a 0 ms gap also counts as 20.
        final long delta = now - this.lastRunTime;
        this.lastRunTime = now;

        // one tick's elapsed millis, converted to ticks per second (capped at 20)
        final double sample = delta > 0 ? Math.min(20.0, 1000.0 / delta) : 20.0;

        // Writers hold this lock. Readers get tps through the volatile field without locking.
        synchronized (this.tpsSamples) {
            // Newest samples go first and the oldest is dropped past 20. The result is a mean of
            // per-tick rates: nineteen 50 ms ticks and one 1000 ms tick give (19×20 + 1) / 20 =
            // 19.05.
            this.tpsSamples.addFirst(sample);
            if (this.tpsSamples.size() > MAX_SAMPLES) {
                this.tpsSamples.removeLast();
            }
            double total = 0;
            for (final double t : this.tpsSamples) {
                total += t;
            }
            // The list is never empty here, because a sample was just added.
            this.tps = total / this.tpsSamples.size();
        }
    }

    private double getCurrentTps() {
        return this.tps;
    }

    /** Returns the latest smoothed TPS (last 20 ticks, ~1 second). */
    public final double getTps() {
        return this.tps;
    }

    /**
     * Returns a multiplier to loosen position checks when the server is lagging.
     * 1.0 = no lag, higher = more lag, capped at 2.5× below 10 TPS.
     */
    private double getLagMultiplier() {
        final double current = this.tps;
        // The bands are tested high to low. For example, 16 TPS gives 1.35 and 9 TPS gives 2.5.
        if (current >= 19.0) return 1.0;
        if (current >= 17.0) return 1.15;
        if (current >= 15.0) return 1.35;
        if (current >= 12.0) return 1.65;
        if (current >= 10.0) return 2.0;
        return 2.5;
    }

    /** Returns true when the server is clearly running below 17 TPS. */
    private boolean isLagging() {
        return this.tps < 17.0;
    }
}
