package com.alpha.alphaac.checks;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEvent;

public final class GhostHandCheck implements Check {

    private static final double MAX_REACH = 5.0;

    @Override
    public final String getName() {
        return "GhostHand";
    }

    @Override
    public final String getCategory() {
        return "block";
    }

    @Override
    public final void check(Player player, MovementData d, Object eventData) {
        if (!(eventData instanceof PlayerInteractEvent)) return;

        PlayerInteractEvent event = (PlayerInteractEvent) eventData;
        org.bukkit.block.Block targetBlock = event.getClickedBlock();
        if (targetBlock == null) return;

        // This measures from the player's feet to the block's minimum corner, not to its centre.
        double dist = player.getLocation().distance(targetBlock.getLocation());
        if (dist > MAX_REACH) {
            d.addViolations("GhostHand", 2.0);
            if (d.getViolations("GhostHand") > 5.0) {
                d.handleViolation("GhostHand", 2.0);
            }
        } else {
            d.reduceViolations("GhostHand", 0.1);
        }

        // Interacting through a solid block: the ray from the eyes must hit the clicked block itself.
        if (isSolidOpaque(targetBlock)) {
            // The ray aims at the block's minimum corner and is capped at the distance from the eyes
            // to that corner, so it reaches the corner. If it still hits nothing, it counts as a miss.
            org.bukkit.util.RayTraceResult rtr = player.getWorld().rayTraceBlocks(
                player.getEyeLocation(),
                targetBlock.getLocation().toVector()
                    .subtract(player.getEyeLocation().toVector()).normalize(),
                player.getEyeLocation().distance(targetBlock.getLocation())
            );

            if (rtr == null || rtr.getHitBlock() == null
                    || !rtr.getHitBlock().equals(targetBlock)) {
                // This extra score neither reports nor resets anything by itself. It only raises
                // the total for the next threshold test.
                d.addViolations("GhostHand", 1.5);
            }
        }
    }

    private static boolean isSolidOpaque(org.bukkit.block.Block block) {
        org.bukkit.Material mat = block.getType();

        // Both tests must hold, so solid but see-through blocks are never ray-tested.
        return mat.isSolid() && mat.isOccluding();
    }
}
