/*
 * Runs Bedrock-specific movement and reach checks, only for players whose MovementData has the
 * bedrock flag set. Each move event goes through six checks in a fixed order, and each damage
 * event goes through the reach check; every check keeps its own named score in the same
 * MovementData. They share one pattern: a suspicious event adds a weight, passing a threshold
 * reports through the plugin's flag method and drops the score back to 2.0, and an ordinary event
 * lowers it slightly.
 */
package com.alpha.alphaac.checks;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;

public final class BedrockCheck implements Check {

    @Override
    public final String getName() {
        return "BedrockEngine";
    }

    @Override
    public final String getCategory() {
        return "bedrock";
    }

    @Override
    public final void check(Player player, MovementData d, Object eventData) {
        // Players without the flag return here, so none of the checks below touch their scores.
        if (!d.bedrock) return;

        if (eventData instanceof PlayerMoveEvent) {
            checkSpeed(player, d,     (PlayerMoveEvent)      eventData);
            checkJump(player, d,      (PlayerMoveEvent)      eventData);
            checkFall(player, d,      (PlayerMoveEvent)      eventData);
            checkFly(player, d,       (PlayerMoveEvent)      eventData);
            checkNoSlow(player, d,    (PlayerMoveEvent)      eventData);
            checkStep(player, d,      (PlayerMoveEvent)      eventData);
        } else if (eventData instanceof EntityDamageByEntityEvent) {
            checkReach(player, d,     (EntityDamageByEntityEvent) eventData);
        }
    }

    private static void checkSpeed(Player player, MovementData d, PlayerMoveEvent event) {
        Location from = event.getFrom();
        org.bukkit.util.Vector diff = event.getTo().toVector().subtract(from.toVector());
        double hDist = Math.sqrt(diff.getX() * diff.getX() + diff.getZ() * diff.getZ());

        // About 0.45 blocks of horizontal movement per move; each faster move adds 1.5, so from
        // zero the fourth reports (6.0 > 5.0) and, after the reset to 2.0, the third after that
        // does.
        double max = 0.44999999999999996;

        if (hDist > max && !player.isFlying()) {
            d.addViolations("BedrockSpeed", 1.5);
            if (d.getViolations("BedrockSpeed") > 5.0) {
                reportViolation(player, "BedrockSpeed",
                        String.format("h=%.3f max=%.3f", hDist, max));
                d.setViolations("BedrockSpeed", 2.0);
            }
        } else {
            d.reduceViolations("BedrockSpeed", 0.1);
        }
    }

    private static void checkReach(Player player, MovementData d, EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player)) return;

        Player   attacker = (Player) event.getDamager();
        org.bukkit.entity.Entity target = event.getEntity();

        // Leniency grows by 0.03 per CPS and stops at 0.15: at 3 CPS the limit is 3.74, and from 5
        // CPS on it is 3.80.
        double leniency = Math.min(d.getCps() * 0.03, 0.15);
        double maxReach = 3.65 + leniency;

        // Distance is measured between the two entities' locations, not eyes or hitboxes; each hit
        // beyond the limit adds 2.0, so the third from zero reports (6.0 > 5.0).
        double dist = attacker.getLocation().distance(target.getLocation());
        if (dist > maxReach) {
            d.addViolations("BedrockReach", 2.0);
            if (d.getViolations("BedrockReach") > 5.0) {
                reportViolation(player, "BedrockReach",
                        String.format("reach=%.2f max=%.2f", dist, maxReach));
                d.setViolations("BedrockReach", 2.0);
            }
        } else {
            d.reduceViolations("BedrockReach", 0.1);
        }
    }

    private static void checkJump(Player player, MovementData d, PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();

        // Level and downward moves return before the score is touched, so they neither raise nor
        // lower it.
        if (to.getY() <= from.getY()) return;
        double yDiff = to.getY() - from.getY();

        final double NORMAL_JUMP = 0.42;
        // Rises above 0.47 per move add 1.5, so from zero the third reports (4.5 > 4.0).
        if (yDiff > NORMAL_JUMP + 0.05 && !d.isExempt()) {
            d.addViolations("BedrockJump", 1.5);
            if (d.getViolations("BedrockJump") > 4.0) {
                reportViolation(player, "BedrockJump",
                        String.format("jump=%.3f max=%.3f", yDiff, NORMAL_JUMP + 0.05));
                d.setViolations("BedrockJump", 2.0);
            }
        } else {
            d.reduceViolations("BedrockJump", 0.1);
        }
    }

    private static void checkFall(Player player, MovementData d, PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();

        // Only descending moves reach the fall limit; all other moves leave this score unchanged.
        if (to.getY() >= from.getY()) return;
        double fallDist = from.getY() - to.getY();

        // A move dropping more than 0.18 blocks beyond what gravity gives after this many air ticks
        // (0.0784 on the first, toward 3.92) adds 1.0. From zero, the fifth such move reports
        // (5.0 > 4.0).
        double max = 0.18 + 3.92 * (1.0 - Math.pow(0.98, d.getAirTicks()));
        if (fallDist > max && !d.isExempt()) {
            d.addViolations("BedrockFall", 1.0);
            if (d.getViolations("BedrockFall") > 4.0) {
                reportViolation(player, "BedrockFall",
                        String.format("fall=%.3f max=%.3f", fallDist, max));
                d.setViolations("BedrockFall", 2.0);
            }
        } else {
            d.reduceViolations("BedrockFall", 0.1);
        }
    }

    private static void checkFly(Player player, MovementData d, PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();

        if (player.isOnGround() || player.isFlying() || d.isExempt()) return;
        // Gliding is judged only after more than 20 air ticks, and grounded, flying or exempt
        // players skip the check without any decay.
        if (d.airTicks <= 20.0) return;

        org.bukkit.util.Vector diff = to.toVector().subtract(from.toVector());
        double hDist = Math.sqrt(diff.getX() * diff.getX() + diff.getZ() * diff.getZ());

        // A move counts as hovering when it covers over 0.10 horizontally while dropping less than
        // 0.10, for example h=0.2 with y=-0.05; from zero the fourth such move reports.
        if (hDist > 0.10 && diff.getY() > -0.10) {
            d.addViolations("BedrockFly", 1.5);
            if (d.getViolations("BedrockFly") > 5.0) {
                reportViolation(player, "BedrockFly",
                        String.format("airTicks=%.0f h=%.3f y=%.3f", (double) d.airTicks, hDist, diff.getY()));
                d.setViolations("BedrockFly", 2.0);
            }
        } else {
            d.reduceViolations("BedrockFly", 0.1);
        }
    }

    private static void checkNoSlow(Player player, MovementData d, PlayerMoveEvent event) {
        ItemStack held = player.getInventory().getItemInMainHand();
        boolean blocking = player.isBlocking();
        boolean sneaking = player.isSneaking();
        // Food only slows while it is being eaten, not while it is merely held.
        boolean eating   = held != null && held.getType().isEdible() && d.usingItem;

        if (!blocking && !sneaking && !eating) return;

        Location from = event.getFrom();
        Location to = event.getTo();
        org.bukkit.util.Vector diff = to.toVector().subtract(from.toVector());
        double hDist = Math.sqrt(diff.getX() * diff.getX() + diff.getZ() * diff.getZ());

        // Limits are 0.25 while eating and 0.15 while blocking, and sneaking scales whichever
        // applies by 0.3, so sneaking alone allows 0.075 and blocking while sneaking allows 0.045.
        double max = 0.25;
        if (blocking) max = 0.15;
        if (sneaking) max *= 0.3;

        if (hDist > max && !player.isFlying()) {
            d.addViolations("BedrockNoSlow", 1.5);
            if (d.getViolations("BedrockNoSlow") > 4.0) {
                reportViolation(player, "BedrockNoSlow",
                        String.format("speed=%.3f max=%.3f", hDist, max));
                d.setViolations("BedrockNoSlow", 2.0);
            }
        } else {
            d.reduceViolations("BedrockNoSlow", 0.1);
        }
    }

    private static void checkStep(Player player, MovementData d, PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();

        // Only rises that start after at least one ground tick are treated as steps.
        if (d.groundTicks <= 0) return;
        if (to.getY() <= from.getY()) return;

        double yDiff = to.getY() - from.getY();
        final double MAX_STEP = 0.6;

        if (yDiff > MAX_STEP && !d.isExempt()) {
            org.bukkit.block.Block head = to.clone().add(0, 1, 0).getBlock();
            org.bukkit.block.Block feet = to.getBlock();
            // A rise over 0.6 is scored only when both the destination feet block and the block
            // above it are non-solid; if either is solid the rise counts as legitimate and the
            // score drops by 0.2 instead.
            if (!head.getType().isSolid() && !feet.getType().isSolid()) {
                d.addViolations("BedrockStep", 2.0);
                // Each scored step adds 2.0, so from zero the third reports (6.0 > 4.0).
                if (d.getViolations("BedrockStep") > 4.0) {
                    reportViolation(player, "BedrockStep",
                            String.format("step=%.3f max=%.3f", yDiff, MAX_STEP));
                    d.setViolations("BedrockStep", 2.0);
                }
            } else {
                d.reduceViolations("BedrockStep", 0.2);
            }
        } else {
            d.reduceViolations("BedrockStep", 0.1);
        }
    }

    /**
     * Looks up the running Main instance so these static checks need no plugin field, and reports
     * with no event attached.
     */
    private static void reportViolation(Player player, String checkName, String details) {
        com.alpha.alphaac.Main plugin = org.bukkit.plugin.java.JavaPlugin.getPlugin(com.alpha.alphaac.Main.class);
        plugin.flag(player, checkName, details, null);
    }
}
