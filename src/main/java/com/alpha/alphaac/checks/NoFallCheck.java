/*
 * Detects players avoiding or reducing fall damage by listening to movement, damage and quit
 * events, with one FallState per player UUID in a concurrent map. Movement events sum downward
 * steps into an accumulated fall, count falling ticks, and compare Bukkit's ground state with a
 * collision test on the destination to spot ground spoofing and fall-distance mismatches. Fall
 * damage events compare the damage actually dealt with an expected value built from the larger of
 * the client and accumulated fall, adjusted for the block below and armor enchantments. The damage
 * handler depends on state the move handler created; quitting discards it.
 */
package com.alpha.alphaac.checks;

import com.alpha.alphaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

public final class NoFallCheck implements Listener {

    private final Main plugin;
    private final Map<UUID, FallState> fallStates = new ConcurrentHashMap<>();

    /**
     * Counters are package-private and onPlayerMove updates most of them directly. resetFall
     * clears only the current fall (distance, ticks, mismatches), while resetAll also clears the
     * spoof, impossible, low-fall and hit counters but leaves both timestamps.
     */
    static final class FallState {
        int    hitCount        = 0;
        long   lastHitTime     = 0L;
        double accumulatedFall = 0.0;
        int    spoofCount      = 0;
        long   lastSpoofTime   = 0L;
        int    mismatchCount   = 0;
        int    impossibleCount = 0;
        int    fallTicks       = 0;
        int    lowFallCount    = 0;

        // ── FallState methods ─────────────────────────────────────────────────

        private void updateFallTicks(double velocityY, boolean onGround) {
            if (velocityY < -0.1 && !onGround) {
                fallTicks++;
            } else if (onGround || velocityY >= 0) {
                fallTicks = 0;
            }
        }

        private void addFall(double amount) { accumulatedFall += amount; }
        private double getAccumulatedFall()  { return accumulatedFall; }

        final void resetFall() {
            accumulatedFall = 0.0;
            fallTicks       = 0;
            mismatchCount   = 0;
        }

        private void recordSpoof() {
            spoofCount++;
            lastSpoofTime = System.currentTimeMillis();
        }

        private void decaySpoofCount() {
            // Decrements by one per call once 1.2 seconds have passed since the last spoof, so the
            // count drains one step per call, not one per 1.2 seconds.
            if (System.currentTimeMillis() - lastSpoofTime > 1200L && spoofCount > 0) {
                spoofCount--;
            }
        }

        private void resetSpoofCount()          { spoofCount    = 0; }
        private int  getSpoofCount()            { return spoofCount; }
        private void incrementMismatch()        { mismatchCount++; }
        private int  getMismatchCount()         { return mismatchCount; }
        private void incrementImpossible()      { impossibleCount++; }
        private int  getImpossibleCount()       { return impossibleCount; }
        private int  getFallTicks()             { return fallTicks; }
        private void incrementLowFall()         { lowFallCount++; }
        private int  getLowFallCount()          { return lowFallCount; }
        private void recordHit()               { hitCount++; lastHitTime = System.currentTimeMillis(); }

        final void resetAll() {
            accumulatedFall = 0.0;
            fallTicks       = 0;
            spoofCount      = 0;
            mismatchCount   = 0;
            impossibleCount = 0;
            lowFallCount    = 0;
            hitCount        = 0;
        }

        private int getHitCount() { return hitCount; }
    }

    public NoFallCheck(Main plugin) { this.plugin = plugin; }

    // ── PlayerMoveEvent — fall accumulation + ground-spoof ───────────────────

    @EventHandler
    public final void onPlayerMove(PlayerMoveEvent event) {
        if (!plugin.enabled) return;
        if (!plugin.isCheckEnabled("damage", "nofall")) return;

        Player player = event.getPlayer();

        if (player.getGameMode() != GameMode.SURVIVAL) return;

        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;

        // ── Exemptions ────────────────────────────────────────────────────────
        if (player.isFlying() && player.getAllowFlight()) return;
        if (player.isGliding() || player.isSwimming()
                || player.isRiptiding() || player.isClimbing()) return;
        if (player.getVehicle() != null) return;
        if (hasSlowFallEffect(player)) return;
        if (isOnSpecialBlock(player)) return;
        if (data.isExempt()) return;
        // Players tracked for under 2 seconds are skipped, like the other exemptions, before any
        // FallState exists, so their moves leave no trace.
        if (data.getTrackedMillis() < 2000) return;
        if (data.isClientExempt()) return;
        if (player.getPing() > 300) return;

        // State is created only after every exemption passes; a player never tracked here has no
        // entry, and onEntityDamage then ignores their fall damage.
        FallState fallState = fallStates.computeIfAbsent(
                player.getUniqueId(), k -> new FallState());

        Location fromLoc  = event.getFrom();
        Location toLoc    = event.getTo();
        if (toLoc == null) return;

        // This is the per-event Y change, not a true velocity: onGround is Bukkit's ground state,
        // while currentlyOnGround is a collision test on the destination, and the checks below
        // look for the first being true while the second is false.
        double velocityY = toLoc.getY() - fromLoc.getY();
        boolean onGround = player.isOnGround();
        boolean currentlyOnGround = CollisionUtils.isStandingOn(toLoc);

        // Track fall accumulation
        if (velocityY < -0.1 && !currentlyOnGround) {
            fallState.fallTicks++;
        } else if (currentlyOnGround || velocityY >= 0) {
            fallState.fallTicks = 0;
        }

        // The fall threshold (-0.08) is looser than the tick threshold (-0.1), so a drop between
        // 0.08 and 0.1 adds to the fall without advancing or resetting fallTicks.
        if (velocityY < -0.08) {
            fallState.addFall(Math.abs(velocityY));
        } else if (velocityY >= 0 || currentlyOnGround) {
            double serverFall = fallState.accumulatedFall;
            double clientFall = player.getFallDistance();

            // Example: a server fall of 5.0 against a client fall of 1.0 is below 1.5 (30%), so
            // lowFallCount rises.
            if (serverFall > 3.5 && onGround) {
                if (clientFall < serverFall * 0.3) {
                    fallState.incrementLowFall();
                }
            }
            // The fall is kept when Bukkit says grounded but the collision test finds no support,
            // so the mismatch and impossible-ground checks below can still see it in this event.
            if (!onGround || currentlyOnGround) {
                fallState.resetFall();
            }
        }

        // ── Ground-under-player spoof ─────────────────────────────────────────
        if (onGround && !currentlyOnGround && velocityY < -0.25
                && fallState.fallTicks >= 3) {
            fallState.spoofCount++;
            fallState.lastSpoofTime = System.currentTimeMillis();

            if (velocityY < -0.6 && fallState.fallTicks >= 6) {
                plugin.flag(player, "NoFall", String.format(
                        "ground-spoof-instant (dY=%.2f, ticks=%d)",
                        velocityY, fallState.fallTicks), null);
                fallState.spoofCount = 0;
                // Returning here skips the mismatch and impossible-ground checks for this event.
                return;
            }

            if (fallState.spoofCount >= 4) {
                plugin.flag(player, "NoFall", String.format(
                        "ground-spoof (dY=%.2f, count=%d)",
                        velocityY, fallState.spoofCount), null);
                fallState.spoofCount = 0;
            }
        } else {
            // No spoof this event: after 1.2 seconds without one, each such event removes one from
            // the count.
            if (System.currentTimeMillis() - fallState.lastSpoofTime > 1200L
                    && fallState.spoofCount > 0) {
                fallState.spoofCount--;
            }
        }

        // ── Server-vs-client fall mismatch ────────────────────────────────────
        if (onGround && fallState.accumulatedFall > 3.5) {
            double serverFall = fallState.accumulatedFall;
            double clientFall = player.getFallDistance();

            if (clientFall < 0.2 && serverFall > 8.0) {
                plugin.flag(player, "NoFall", String.format(
                        "fall-mismatch-instant (server=%.1f, client=%.1f)",
                        serverFall, clientFall), null);
                fallState.resetAll();
                return;
            }

            // Example: server 6.0 and client 0.1 counts one mismatch without flagging; another
            // such event before resetFall reaches two and flags, and a server fall over 10 flags
            // at once.
            if (clientFall < 0.3 && serverFall > 5.0) {
                fallState.incrementMismatch();
                if (fallState.mismatchCount >= 2 || serverFall > 10.0) {
                    plugin.flag(player, "NoFall", String.format(
                            "fall-mismatch (server=%.1f, client=%.1f)",
                            serverFall, clientFall), null);
                    fallState.resetAll();
                }
            }
        }

        // ── Impossible ground contact ─────────────────────────────────────────
        if (fallState.fallTicks >= 5 && onGround && !currentlyOnGround
                && velocityY < -0.35) {
            fallState.incrementImpossible();
            if (fallState.impossibleCount >= 2) {
                plugin.flag(player, "NoFall", String.format(
                        "impossible-ground (velocityY=%.2f, ticks=%d)",
                        velocityY, fallState.fallTicks), null);
                fallState.resetAll();
            }
        }
    }

    // ── EntityDamageEvent — hook fall damage ─────────────────────────────────

    @EventHandler
    public final void onEntityDamage(EntityDamageEvent event) {
        if (!plugin.enabled) return;
        if (!plugin.isCheckEnabled("damage", "nofall")) return;
        if (!(event.getEntity() instanceof Player player)) return;
        if (event.getCause() != EntityDamageEvent.DamageCause.FALL) return;
        if (player.getGameMode() != GameMode.SURVIVAL) return;

        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;

        FallState fallState = fallStates.get(player.getUniqueId());
        if (fallState == null) return;

        if (hasSlowFallEffect(player)) return;
        if (isHoldingMace(player)) return;
        if (player.isGliding() || player.isRiptiding()) return;
        if (isOnSpecialBlock(player)) return;

        // Taking the larger value means neither a lowered client fall distance nor a missed
        // accumulation alone can shrink the expected damage.
        double serverFall = Math.max(
                player.getFallDistance(), fallState.accumulatedFall);
        if (serverFall < 3.5) { fallState.resetFall(); return; }

        double damage = event.getDamage();
        double expectedDamage = calcFallDamage(serverFall);
        expectedDamage = applyBlockMultiplier(player, expectedDamage);
        expectedDamage = applyArmorReduction(player, expectedDamage);

        // The fall is cleared before judging, so even the early returns below start the next fall
        // from zero.
        fallState.resetFall();

        if (expectedDamage < 1.0) return;

        // Example: fall 7.6 gives floor 7 − 3 = 4 expected with no reductions, so zero damage
        // flags here.
        if (serverFall >= 7.0 && expectedDamage >= 4.0 && damage == 0.0) {
            plugin.flag(player, "NoFall", String.format(
                    "no-damage-instant (fall=%.1f, expected=%.1f)",
                    serverFall, expectedDamage), null);
            return;
        }

        // hitCount is only cleared by resetAll, so it grows across falls. It counts this fall too,
        // so a repeat needs a second one.
        if (expectedDamage > 1.5 && damage == 0.0) {
            fallState.hitCount++;
            fallState.lastHitTime = System.currentTimeMillis();

            if (serverFall >= 5.0 && expectedDamage >= 2.0) {
                plugin.flag(player, "NoFall", String.format(
                        "no-damage (fall=%.1f, expected=%.1f)",
                        serverFall, expectedDamage), null);
            } else if (fallState.hitCount > 1 && serverFall >= 4.0) {
                plugin.flag(player, "NoFall", String.format(
                        "no-damage-repeat (fall=%.1f, expected=%.1f, vl=%d)",
                        serverFall, expectedDamage, fallState.hitCount), null);
            }
        }

        // A zero-damage hit with expected above 2.5 and fall at least 4.5 also meets this test, so
        // it can flag both no-damage and reduced-damage. Example: expected 6 and damage 1 gives 1
        // < 3 and 83% blocked.
        if (expectedDamage > 2.5 && damage < expectedDamage * 0.5) {
            double reductionPct = 1.0 - (damage / expectedDamage);
            if (reductionPct > 0.7 && serverFall >= 4.5) {
                plugin.flag(player, "NoFall", String.format(
                        "reduced-damage (fall=%.1f, blocked=%.0f%%)",
                        serverFall, reductionPct * 100.0), null);
            }
        }
    }

    // ── Damage formula ────────────────────────────────────────────────────────

    private static double calcFallDamage(double d) {
        // Whole blocks past the first three each count one point, and negative results are clamped
        // to 0.
        return Math.max(0.0, Math.floor(d) - 3.0);
    }

    private static double applyBlockMultiplier(Player p, double d) {
        // The block one below the player's block position picks the multiplier; landing surfaces
        // not listed keep the full amount.
        Material below = p.getLocation().getWorld()
                .getBlockAt(p.getLocation().getBlockX(),
                        p.getLocation().getBlockY() - 1,
                        p.getLocation().getBlockZ()).getType();
        if (below == Material.SLIME_BLOCK)    return 0.0;
        if (below == Material.HAY_BLOCK)       return d * 0.2;
        if (below == Material.HONEY_BLOCK)     return d * 0.2;
        if (below == Material.POWDER_SNOW)     return 0.0;
        if (below.name().endsWith("_BED"))     return d * 0.5;
        if (below.name().contains("SCAFFOLDING")) return 0.0;
        return d;
    }

    private static double applyArmorReduction(Player p, double d) {
        int fth = 0, ep = 0;
        ItemStack boots = p.getInventory().getBoots();
        if (boots != null && boots.getType() != Material.AIR) {
            fth = boots.getEnchantmentLevel(Enchantment.FEATHER_FALLING);
        }
        for (ItemStack piece : p.getInventory().getArmorContents()) {
            if (piece != null && piece.getType() != Material.AIR) {
                ep += piece.getEnchantmentLevel(Enchantment.PROTECTION);
            }
        }
        double factor = 1.0;
        // Feather falling sets the base factor and protection, summed over all armor pieces, is
        // subtracted from it. Example: feather falling II and protection total 5 give 1 − 0.32 −
        // 0.2 = 0.48, so 4 expected becomes 1.92; heavy enchantments can clamp the factor to 0.
        if (fth > 0) factor = 1.0 - Math.min(0.8, fth * 0.16);
        if (ep  > 0) factor -= Math.min(0.4, ep  * 0.04);
        return d * Math.max(0.0, factor);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static boolean isOnSpecialBlock(Player p) {
        Location loc = p.getLocation();
        Material body = loc.getBlock().getType();
        // Checks the block at the body and the block below. Name substrings match every material
        // whose name contains them; beds match at the end of the name, so bedrock does not.
        Material below = loc.getWorld().getBlockAt(
                loc.getBlockX(), loc.getBlockY() - 1, loc.getBlockZ()).getType();
        return body == Material.WATER
                || body == Material.LAVA
                || body == Material.COBWEB
                || body == Material.POWDER_SNOW
                || body.name().contains("VINE")
                || body.name().contains("LADDER")
                || body.name().contains("SCAFFOLDING")
                || below == Material.SLIME_BLOCK
                || below == Material.HONEY_BLOCK
                || below == Material.HAY_BLOCK
                || below.name().endsWith("_BED");
    }

    /**
     * Whether the player has slow falling or levitation active.
     */
    private static boolean hasSlowFallEffect(Player p) {
        return p.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || p.hasPotionEffect(PotionEffectType.LEVITATION);
    }

    /** Whether the player holds a mace; false on versions without one. */
    private static boolean isHoldingMace(Player p) {
        try {
            // valueOf throws IllegalArgumentException when the constant is missing, which the
            // catch turns into false.
            Material mace = Material.valueOf("MACE");
            return p.getInventory().getItemInMainHand().getType() == mace;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    @EventHandler
    public final void onPlayerQuit(PlayerQuitEvent event) {
        // Dropping the entry on quit means a player who rejoins starts with fresh counters.
        removeFallState(event.getPlayer().getUniqueId());
    }

    private void removeFallState(UUID uuid) { fallStates.remove(uuid); }
}
