/*
 * Counts each survival player's broken blocks by material and, once at least 30 are counted,
 * compares the shares of rare ores, stone and deepslate against thresholds, adding to an "Xray"
 * buffer kept on the player's MovementData and flagging when it passes a limit. Every break also
 * runs a diamond-share test on the same counts, which feeds the same buffer, so both tests push
 * toward each other's limits. Counts are kept in a map keyed by player id and removed when the
 * player quits.
 */
package com.alpha.alphaac.checks;

import com.alpha.alphaac.Main;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * XrayCheck — Detects abnormal mining patterns of rare ores.
 *
 * Tracks block break patterns, particularly rare ore ratios.
 * Legitimate mining shows natural distributions; Xray shows statistical anomalies.
 */
public final class XrayCheck implements Check, Listener {

    private final Main plugin;

    // ── Per-player block break tracking ────────────────────────────────────────
    private final Map<UUID, Map<Material, Integer>> minedBlocks = new HashMap<>();
    /**
     * Materials counted as rare by calculateRareRatio, filled once by the constructor; gold and
     * nether quartz ores count alongside diamond, emerald and ancient debris.
     */
    private final Set<Material> rareOres = new HashSet<>();

    /**
     * Breaks needed before the ratio rules run; below this only the diamond test applies.
     */
    private static final int MIN_BLOCKS_SAMPLE = 30;
    /**
     * Lower bound for the moderate rule, for example 13 rare blocks out of 30 gives about 0.43,
     * which passes.
     */
    private static final double RARE_RATIO_THRESHOLD = 0.40; // 40% rare blocks

    public XrayCheck(final Main plugin) {
        this.plugin = plugin;
        registerRareOres();
    }

    private void registerRareOres() {
        rareOres.add(Material.DIAMOND_ORE);
        rareOres.add(Material.DEEPSLATE_DIAMOND_ORE);
        rareOres.add(Material.EMERALD_ORE);
        rareOres.add(Material.DEEPSLATE_EMERALD_ORE);
        rareOres.add(Material.GOLD_ORE);
        rareOres.add(Material.DEEPSLATE_GOLD_ORE);
        rareOres.add(Material.ANCIENT_DEBRIS);
        rareOres.add(Material.NETHER_GOLD_ORE);
        rareOres.add(Material.NETHER_QUARTZ_ORE);
    }

    @Override
    public String getName() { return "Xray"; }

    @Override
    public String getCategory() { return "block"; }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (!this.plugin.enabled) return;
        if (!this.plugin.isCheckEnabled(getCategory(), getName().toLowerCase())) return;

        final Player player = event.getPlayer();
        if (player.getGameMode() != GameMode.SURVIVAL) return;

        final MovementData md = this.plugin.getMovementData(player);
        if (md == null) return;

        final Block block = event.getBlock();
        final Material blockType = block.getType();
        final UUID playerId = player.getUniqueId();

        // Track all block breaks
        final Map<Material, Integer> playerBlocks = minedBlocks.computeIfAbsent(playerId, k -> new HashMap<>());
        // The first break of a material stores 1, so the current block is included before any
        // ratio is computed.
        playerBlocks.put(blockType, playerBlocks.getOrDefault(blockType, 0) + 1);

        // ── Statistical Check: Rare ore ratio ───────────────────────────────────
        final int totalBroken = playerBlocks.values().stream().mapToInt(Integer::intValue).sum();
        if (totalBroken >= MIN_BLOCKS_SAMPLE) {
            final double rareRatio = calculateRareRatio(playerBlocks);
            final double stoneRatio = (double) playerBlocks.getOrDefault(Material.STONE, 0) / totalBroken;
            final double deepslateRatio = (double) playerBlocks.getOrDefault(Material.DEEPSLATE, 0) / totalBroken;

            // Xray: rare ores jump to 40%+ with fewer common blocks
            // Above 0.70 the extreme rule below applies instead.
            if (rareRatio > RARE_RATIO_THRESHOLD && rareRatio <= 0.70 && stoneRatio < 0.30 && deepslateRatio < 0.50) {
                // The moderate rule needs the rare share between 0.40 and 0.70 with under 30%
                // stone and under 50% deepslate; all three ratios use the same total.
                md.addBuffer("Xray", 1.5);
                if (md.getBuffer("Xray") > 5.0) {
                    this.plugin.flag(player, "Xray",
                            String.format("high-rare-ratio (rare=%.2f, stone=%.2f, deepslate=%.2f)",
                                    rareRatio, stoneRatio, deepslateRatio), event);
                    // After a flag the buffer is set to 2.0 rather than cleared, so continued
                    // suspicious mining reaches the limit again sooner.
                    md.setBuffer("Xray", 2.0);
                }
            } else if (rareRatio > 0.70) {
                // Extremely high rare ore ratio
                md.addBuffer("Xray", 2.0);
                // The extreme rule ignores stone and deepslate shares and flags at a lower buffer
                // limit than the moderate rule.
                if (md.getBuffer("Xray") > 4.0) {
                    this.plugin.flag(player, "Xray",
                            String.format("extreme-rare-ratio (rare=%.2f)", rareRatio), event);
                    md.setBuffer("Xray", 1.5);
                }
            } else {
                // Qualifying breaks that match neither rule slowly lower the shared buffer, which
                // also offsets gains from the diamond test.
                md.reduceBuffer("Xray", 0.1); // Slow recovery
            }
        }

        // ── Pattern Check: Diamond-only focus (classic Xray) ───────────────────
        checkDiamondFocus(player, block, md, event);
    }

    /**
     * Calculate ratio of rare ores mined.
     */
    private double calculateRareRatio(final Map<Material, Integer> blocks) {
        final int total = blocks.values().stream().mapToInt(Integer::intValue).sum();
        // Returns 0 for an empty map instead of dividing by zero.
        if (total == 0) return 0.0;

        int rareCount = 0;
        // Iterating rareOres rather than the map means rare materials never mined just add 0.
        for (Material mat : rareOres) {
            rareCount += blocks.getOrDefault(mat, 0);
        }
        return (double) rareCount / total;
    }

    /**
     * Detect classic Xray: player exclusively mining diamonds.
     * Legitimate mining diamonds occasionally, not obsessively.
     */
    private void checkDiamondFocus(final Player player, final Block block, final MovementData md,
                                   final BlockBreakEvent event) {
        // Breaks more than 6 blocks from the player's location are skipped by the test below.
        final Location blockLoc = block.getLocation();

        // Only check near the block being broken
        if (player.getLocation().distance(blockLoc) > 6.0) return;

        final Map<Material, Integer> blocks = minedBlocks.get(player.getUniqueId());
        if (blocks == null) return;

        // Both the normal and deepslate diamond ore variants count toward the diamond total.
        final int diamondCount = blocks.getOrDefault(Material.DIAMOND_ORE, 0) +
                blocks.getOrDefault(Material.DEEPSLATE_DIAMOND_ORE, 0);
        final int totalCount = blocks.values().stream().mapToInt(Integer::intValue).sum();

        // Xray pattern: 5+ diamonds making up more than half of all broken blocks
        if (diamondCount >= 5 && diamondCount > totalCount * 0.5) {
            // This test does not wait for 30 breaks; for example 5 diamonds out of 9 blocks
            // qualifies, since 5 > 4.5, but 5 out of 10 does not, since 5 > 5.0 is false.
            md.addBuffer("Xray", 1.0);
            if (md.getBuffer("Xray") > 6.0) {
                this.plugin.flag(player, "Xray",
                        String.format("diamond-focused (diamonds=%d, total=%d)", diamondCount, totalCount), event);
                md.setBuffer("Xray", 2.0);
            }
        }
    }

    /**
     * Left empty because detection happens in the block-break listener.
     */
    @Override
    public void handle(Player player, MovementData data, Object event) {
        // Block break check
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        clearData(event.getPlayer());
    }

    private void clearData(final Player player) {
        // Removing the entry means a rejoining player's counts start again from zero.
        minedBlocks.remove(player.getUniqueId());
    }
}
