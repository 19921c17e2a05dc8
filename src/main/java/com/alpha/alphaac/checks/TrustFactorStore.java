package com.alpha.alphaac.checks;

import com.alpha.alphaac.Main;

import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Persistent store for movement check sensitivity per-player.
 * Higher trust = more lenient thresholds.
 */
public final class TrustFactorStore {

    private final Main                  plugin;
    private final Map<UUID, Double>     trustLevels = new java.util.concurrent.ConcurrentHashMap<>();

    private TrustFactorStore(final Main plugin) {
        this.plugin = plugin;
        this.loadTrust();
    }

    // ── Trust Management ──────────────────────────────────────────────────────

    /** Get trust level (0.1 - 2.0) for a player. */
    private double getTrust(final Player player) {
        // A player with no stored entry reads as 1.0, the neutral level.
        return trustLevels.getOrDefault(player.getUniqueId(), 1.0);
    }

    /** Set trust level for a player. */
    private void setTrust(final Player player, final double trust) {
        // Every write through this method lands in 0.1 to 2.0. For example, 1.9 + 0.3 stores 2.0,
        // and 0.2 - 0.5 stores 0.1.
        final double clamped = Math.max(0.1, Math.min(2.0, trust));
        trustLevels.put(player.getUniqueId(), clamped);
    }

    /** Increase trust by the given amount. */
    private void increaseTrust(final Player player, final double amount) {
        setTrust(player, getTrust(player) + amount);
    }

    /** Decrease trust by the given amount. */
    private void decreaseTrust(final Player player, final double amount) {
        setTrust(player, getTrust(player) - amount);
    }

    /** Multiply check thresholds by trust factor. */
    private double getTrustMultiplier(final Player player) {
        // The bands are tested top-down, and the 0.2 test must stay before the 0.5 test or 0.15
        // would get 1.5. Examples: 1.3 gives 0.8, 0.3 gives 1.5, 0.1 gives 2.0, and anything above
        // 0.5 but below 1.2 gives 1.0.
        final double trust = getTrust(player);
        // High trust (1.5+) = 0.5x (more lenient)
        // Normal trust (1.0) = 1.0x
        // Low trust (0.5) = 1.5x (stricter)
        if (trust >= 1.5) return 0.5;
        if (trust >= 1.2) return 0.8;
        if (trust <= 0.2) return 2.0;
        if (trust <= 0.5) return 1.5;
        return 1.0;
    }

    /** Initialize trust for new player. */
    private void ensureTrust(final Player player) {
        if (!trustLevels.containsKey(player.getUniqueId())) {
            trustLevels.put(player.getUniqueId(), 1.0); // neutral start
        }
    }

    // ── Persistence ───────────────────────────────────────────────────────────

    private void saveTrust() {
        final org.bukkit.configuration.file.FileConfiguration cfg =
            new org.bukkit.configuration.file.YamlConfiguration();
        for (final Map.Entry<UUID, Double> entry : trustLevels.entrySet()) {
            cfg.set(entry.getKey().toString(), entry.getValue());
        }
        try {
            cfg.save(new java.io.File(this.plugin.getDataFolder(), "trust.yml"));
        } catch (final java.io.IOException e) {
            // A failed save is only logged. The in-memory levels stay as they are.
            this.plugin.getLogger().severe("Could not save trust.yml: " + e.getMessage());
        }
    }

    private void loadTrust() {
        final java.io.File f = new java.io.File(this.plugin.getDataFolder(), "trust.yml");
        // With no file, the map starts empty and every player reads as neutral.
        if (!f.exists()) return;
        final org.bukkit.configuration.file.FileConfiguration cfg =
            org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(f);
        // Only top-level keys are read. A key that is not a UUID is skipped without notice.
        for (final String key : cfg.getKeys(false)) {
            try {
                trustLevels.put(UUID.fromString(key), cfg.getDouble(key));
            } catch (final IllegalArgumentException ignored) {}
        }
    }
}
