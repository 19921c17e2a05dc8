package com.alpha.alphaac.checks;

import com.alpha.alphaac.Main;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

// Elytra movement check: speed cap and hover detection.
public final class ElytraCheck {

    private static final double BASE_MAX_SPEED = 3.0;
    private static final long RIPTIDE_COOLDOWN_MS = 5000L;
    private static final long WARM_UP_MS = 4000L;
    private static final long GROUND_RESET_MS = 2500L;

    private static final double SIDE_SPEED_BONUS = 1.2;
    private static final int VIOLATION_THRESHOLD = 4;

    public static void check(Player player, MovementData data, Location from, Location to, Main plugin) {
        if (!plugin.isCheckEnabled("movement", "elytra")) return;
        if (!player.isGliding()) {
            // Track ground reset timing.
            if (data.elytraActive) {
                // Just stopped gliding - arm the post-landing grace.
                data.elytraSinceMs = System.currentTimeMillis();
            }
            // Any non-gliding tick wipes all glide state, so buffers and hover samples never carry
            // over between flights.
            data.elytraActive = false;
            data.gateStartMs = 0L;
            data.flagCount = 0;
            data.lastSpeed = 0;
            data.groundTicks = 0;
            data.glideDistance = 0.0;
            data.glideTicks = 0;
            data.airTicks = 0;
            data.overSpeedVl = 0;
            data.descentDebt = 0.0;
            data.hoverVl = 0;
            data.samples.clear();
            return;
        }

        // These early returns come before elytraActive is set, so ticks skipped here never arm the
        // landing grace.
        if (data.dead || data.isInLiquid()) return;

        // Skip gliding checks if in Spectator or Creative.
        if (player.getGameMode() == org.bukkit.GameMode.SPECTATOR || player.getGameMode() == org.bukkit.GameMode.CREATIVE) return;

        // Only run if wearing Elytra.
        ItemStack chest = player.getInventory().getChestplate();
        // Matching by name accepts any material containing "ELYTRA". A missing chest item skips
        // the check.
        if (chest == null || !chest.getType().name().contains("ELYTRA")) return;

        // A speed above 200 also disables the check, not only lag or high ping.
        int ping = data.getPing();
        double currentSpeed = data.getSpeed();

        // Grab TPS.
        double tps = (plugin.tpsMonitor != null) ? plugin.tpsMonitor.tps : 20.0;

        // Disable during heavy lag (TPS < 16) or high ping (> 400ms).
        if (ping > 400 || currentSpeed > 200.0 || tps < 16.0) return;

        long nowMs = System.currentTimeMillis();
        // This is set before the skip gates, so even a skipped gliding tick arms the landing grace
        // when gliding ends.
        data.elytraActive = true;

        if (player.isRiptiding()) {
            data.riptideMs = nowMs;
            return;
        }

        // Skip during levitation or slow falling - those affect glide physics.
        org.bukkit.potion.PotionEffectType levitation = org.bukkit.potion.PotionEffectType.getByName("LEVITATION");
        if (levitation != null && player.hasPotionEffect(levitation)) return;

        org.bukkit.potion.PotionEffectType slowFalling = org.bukkit.potion.PotionEffectType.getByName("SLOW_FALLING");
        if (slowFalling != null && player.hasPotionEffect(slowFalling)) return;

        // Skip checks shortly after a boost.
        if (nowMs - data.lastBoostMs < 3500) {
            // While a boost is fresh, riptideMs is refreshed at least once a second. This chains
            // the 5 s riptide cooldown onto the end of the boost window.
            if (nowMs - data.riptideMs > 1000) data.riptideMs = nowMs;
            return;
        }

        // Grace period after hits prevents false flags during knockback.
        if (nowMs - data.lastHitMs < 1500) return;

        // Skip checks shortly after server-pushed velocity (Knockback).
        if (nowMs - data.lastVelocityTime < 3000) return;

        // Physical Riptide Check.
        if (player.isRiptiding()) return;

        // 5-second riptide cooldown window.
        if (nowMs - data.riptideMs < RIPTIDE_COOLDOWN_MS) return;

        // Buffer after landing.
        if (nowMs - data.elytraSinceMs < GROUND_RESET_MS) return;

        // The first tick that passes every gate only starts the warm-up clock; nothing is measured
        // on it.
        if (data.gateStartMs == 0L) {
            data.gateStartMs = nowMs;
            return;
        }

        // Mandatory warm-up window.
        if (nowMs - data.gateStartMs < WARM_UP_MS) return;

        // Check for nearby bouncy blocks.
        if (isNearBouncyBlock(player)) {
            // Being near a bouncy block restarts the full 4 s warm-up instead of skipping a single
            // tick.
            data.gateStartMs = nowMs;
            return;
        }

        // Check for nearby solid ground.
        if (isNearSolidGround(player)) {
            data.resetGlide();
            return;
        }

        // Movement Calculations.
        double dX = to.getX() - from.getX();
        double dY = to.getY() - from.getY();
        double dZ = to.getZ() - from.getZ();

        double hSpeed = Math.sqrt(dX * dX + dZ * dZ);
        double totalSpeed = Math.sqrt(dX * dX + dY * dY + dZ * dZ);

        // Rotation Sync.
        float yaw = to.getYaw();
        float pitch = to.getPitch();
        float lastYaw = data.lastYaw;
        float lastPitch = data.lastPitch;

        data.lastYaw = yaw;
        data.lastPitch = pitch;

        // Wraps the yaw change into -180..180. For example, 170 to -170 gives a raw -340, which
        // becomes +20.
        float rawYawDelta = MovementData.yawChange(lastYaw, yaw);

        float yawDelta = Math.abs(rawYawDelta);
        float pitchDelta = Math.abs(pitch - lastPitch);

        boolean sideTurn = yawDelta > 15.0f || pitchDelta > 10.0f;
        boolean bigTurn = yawDelta > 35.0f || pitchDelta > 25.0f;

        // Allow extra speed when pitch is looking down (positive pitch).
        boolean pitchDown = pitch > 30.0f;

        // Track descent while pitched down and moving down.
        if (pitchDown && dY < -0.3) {
            // Credits 0.6 of each large drop taken while pitched down. For example, dY = -0.5 adds
            // 0.3 of allowance.
            data.descentDebt += Math.abs(dY) * 0.6;
        }
        double descentTolerance = data.descentDebt;
        // Reset glide state once descent tolerance has been granted.
        if (descentTolerance > 0) {
            data.resetGlide();
        }

        // Ping tiers replace the base cap. For example, ping 120 gives 3.6, and with pitch down plus
        // a side turn the cap becomes 3.6 + 1.8 + 1.2 = 6.6 before descent debt.
        double maxAllowedSpeed = BASE_MAX_SPEED;
        if (ping > 200) {
            maxAllowedSpeed = 4.5;
        } else if (ping > 150) {
            maxAllowedSpeed = 4.0;
        } else if (ping > 100) {
            maxAllowedSpeed = 3.6;
        } else if (ping > 50) {
            maxAllowedSpeed = 3.3;
        }

        maxAllowedSpeed += descentTolerance;
        if (pitchDown) maxAllowedSpeed += 1.8;
        if (sideTurn) maxAllowedSpeed += SIDE_SPEED_BONUS;

        // Large turns only decay the buffer and skip the rest of the check.
        if (bigTurn) {
            // A big turn returns before addSample, so sharp turns never enter the hover window.
            data.decayOverSpeed();
            return;
        } else {
            // Aggregate buffer: If we are 'Overspeed', we add to a hidden level.
            if (totalSpeed > maxAllowedSpeed) {
                // The first report needs four over-speed ticks. After a report the buffer is set
                // to 2, so two more over-speed ticks report again.
                data.overSpeedVl++;
                if (data.overSpeedVl >= VIOLATION_THRESHOLD) {
                    plugin.flag(player, "Elytra",
                            String.format("over-speed (speed=%.2f, max=%.2f, vl=%d)", totalSpeed, maxAllowedSpeed, data.overSpeedVl),
                            null);
                    data.overSpeedVl = 2; // Half-decay after a reported hit.
                }
            } else {
                data.decayOverSpeed();
            }
        }

        // Samples are recorded only for ticks that passed every gate and were not big turns.
        addSample(data, hSpeed, dY, pitch, nowMs);

        checkHover(player, data, hSpeed, plugin);
    }

    /**
     * Adds a new sample to the hover analysis data.
     */
    private static void addSample(MovementData data, double hSpeed, double dY, float pitch, long nowMs) {
        data.samples.add(new MovementData.Sample(hSpeed, dY, pitch, nowMs));
        // Caps history at 50 samples by dropping the oldest.
        if (data.samples.size() > 50) data.samples.remove(0);
    }

    /**
     * Stable-window hover detection.
     * A player is hovering if they have near-zero vertical movement significantly over 15+ ticks.
     * We only fire when vertical movement is stable (not fluctuating).
     */
    private static void checkHover(Player player, MovementData data, double hSpeed, Main plugin) {
        // Need at least 15 ticks of data.
        int windowSize = 20;
        List<MovementData.Sample> window;
        // Copies the last 20 samples, or all of them if there are fewer.
        if (data.samples.size() <= windowSize) {
            window = new ArrayList<>(data.samples);
        } else {
            window = new ArrayList<>(data.samples.subList(data.samples.size() - windowSize, data.samples.size()));
        }

        // With fewer than 15 samples the hover check does nothing, and hoverVl is left unchanged.
        if (window.size() < 15) return;
        long stableTicks = window.stream().filter(s -> Math.abs(s.deltaY) < 0.012).count();

        // Need a significant portion of the window to be "stable" (hovering).
        // Moving forward horizontally at 0.7b/t with near-zero vertical = hover cheat.
        boolean isStable = stableTicks >= 13L && hSpeed > 0.7;

        // Also check that pitch stays near level for the whole window.
        boolean pitchLevel = window.stream().allMatch(s -> Math.abs(s.pitch) < 12.0f);

        if (isStable && pitchLevel) {
            data.hoverVl++;
            if (data.hoverVl >= VIOLATION_THRESHOLD) {
                double avgY = window.stream().mapToDouble(s -> s.deltaY).average().orElse(0.0);
                plugin.flag(player, "Elytra",
                        String.format("hover (stable=%d, avgY=%.4f, hSpeed=%.2f)", stableTicks, avgY, hSpeed),
                        null);
                // After a report, two more qualifying windows report again.
                data.hoverVl = 2; // Half-decay after flag.
            }
        } else {
            if (data.hoverVl > 0) data.hoverVl--;
        }
    }

    private static boolean isNearBouncyBlock(Player player) {
        Location l = player.getLocation();
        // Scan a 5x5x5 cube around the player.
        for (int x = -2; x <= 2; x++) {
            for (int y = -2; y <= 2; y++) {
                for (int z = -2; z <= 2; z++) {
                    // Makes 125 block lookups per call.
                    org.bukkit.Material m = l.getWorld().getBlockAt(l.getBlockX() + x, l.getBlockY() + y, l.getBlockZ() + z).getType();
                    // Matching is by name substring, so any material whose name contains these
                    // words counts.
                    if (m.name().contains("SLIME") || m.name().contains("HONEY") || m.name().contains("POWDER_SNOW")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks the 3x3 blocks directly under the feet for a solid block.
     */
    private static boolean isNearSolidGround(Player player) {
        Location l = player.getLocation();
        // Check 1 block directly around/under the feet for any solid block.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                // Only the 3x3 layer directly below the feet block is tested.
                org.bukkit.block.Block b = l.getWorld().getBlockAt(l.getBlockX() + x, l.getBlockY() - 1, l.getBlockZ() + z);
                if (b.getType().isSolid()) return true;
            }
        }
        return false;
    }

    private static void resetData(MovementData data) {
        data.gateStartMs = 0;
        data.flagCount = 0;
        data.lastSpeed = 0;
        data.groundTicks = 0;
        data.glideDistance = 0.0;
        data.glideTicks = 0;
        data.airTicks = 0;
        data.elytraActive = false;
        data.descentDebt = 0;
        data.overSpeedVl = 0;
        data.hoverVl = 0;
        data.samples.clear();
    }
}
