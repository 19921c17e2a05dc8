package com.alpha.alphaac.checks;

import com.alpha.alphaac.Main;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.BoundingBox;

/**
 * Detects NoClip and phase violations by verifying that the player's
 * target position does not intersect with solid blocks in the world.
 */
public final class NoClipCheck implements Check, Listener {

    private final Main plugin;

    public NoClipCheck(Main plugin) { this.plugin = plugin; }

    @Override public String getName()     { return "NoClip"; }
    @Override public String getCategory() { return "movement"; }

    /**
     * This check runs through its own listener; check() below does nothing.
     */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!plugin.enabled) return;
        if (!plugin.isCheckEnabled("movement", "noclip")) return;

        Player player = event.getPlayer();
        // Only survival is checked; creative, adventure and spectator all return here.
        if (player.getGameMode() != GameMode.SURVIVAL) return;
        MovementData data = plugin.getData(player);
        if (data == null) return;

        Location to = event.getTo();
        Location from = event.getFrom();
        if (from.equals(to)) return;

        // Gliding, swimming and riding are skipped
        if (player.isGliding() || player.isSwimming() || player.isInsideVehicle()) return;

        // The box is cloned so the player's own box is untouched, and moved from the current
        // position to the target. Shrinking it 0.01 per side keeps a box that only touches a block
        // face from counting as an overlap.
        BoundingBox playerBox = player.getBoundingBox().clone()
            .shift(to.getX() - from.getX(), to.getY() - from.getY(), to.getZ() - from.getZ())
            .expand(-0.01, -0.01, -0.01);

        // The box is the player's box at the target location.
        boolean blockedCurrent = collidesWithSolid(playerBox, to);

        // Flag if current position is clipping into a block
        if (blockedCurrent) {
            // Teleports and recent velocity return before the counter moves, so they neither raise
            // nor lower it.
            if (data.isRecentlyTeleported() || data.hasRecentVelocity()) return;
            data.noClipCount++;
            // A fourth hit is needed before violations are added. Each clean move takes one off
            // the counter, never below 0.
            if (data.noClipCount > 3) {
                data.addViolation(getName(), 2.0);
                if (data.getViolation(getName()) > 5.0) {
                    plugin.flag(player, getName(),
                        String.format("phase-through (count=%d)",
                        data.noClipCount), event);
                    data.handleViolation(getName(), 2.0);
                    // The setback to the previous position happens only once the score passes 5.0.
                    event.setTo(from);
                }
            }
        } else {
            data.noClipCount = Math.max(0, data.noClipCount - 1);
            data.decayViolation(getName(), 0.1);
        }
    }

    /**
     * Scans every block cell the box spans. Using ceil on the maxima adds one extra layer, which
     * the overlap test then rejects.
     */
    private static boolean collidesWithSolid(BoundingBox box, Location loc) {
        int minX = (int) Math.floor(box.getMinX());
        int maxX = (int) Math.ceil(box.getMaxX());
        int minY = (int) Math.floor(box.getMinY());
        int maxY = (int) Math.ceil(box.getMaxY());
        int minZ = (int) Math.floor(box.getMinZ());
        int maxZ = (int) Math.ceil(box.getMaxZ());

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Location blockLoc = new Location(loc.getWorld(), x, y, z);
                    Block block = blockLoc.getBlock();
                    Material type = block.getType();

                    // Non-solid blocks, air, and any type whose name contains WATER, LAVA, LEAVES
                    // or GLASS, never count as collisions. Air is matched at the end of the name,
                    // since STAIRS contains AIR.
                    if (!type.isSolid()) continue;
                    if (type.name().endsWith("AIR") ||
                        type.name().contains("WATER")) continue;
                    if (type.name().contains("LAVA")) continue;

                    // Leaves and glass are ignored
                    if (type.name().contains("LEAVES")) continue;
                    if (type.name().contains("GLASS")) continue;

                    // The block's own collision boxes, so slabs, stairs, chests and beds count only
                    // where they are solid.
                    for (BoundingBox blockBox : block.getCollisionShape().getBoundingBoxes()) {
                        if (box.overlaps(blockBox.clone().shift(x, y, z))) return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void check(Player player, MovementData data, Object event) {}
}
