package com.alpha.alphaac.checks;

import com.alpha.alphaac.Main;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.util.Vector;

/**
 * Detects scaffold-style block placement. Looks at:
 *
 * 1. Rapid repeated block placements close to the player and outside the look direction
 * 2. Steep downward pitch during such placements
 */
public final class ScaffoldCheck implements Check, Listener {

    private final Main plugin;

    public ScaffoldCheck(Main plugin) { this.plugin = plugin; }

    @Override public String getName()     { return "Scaffold"; }
    @Override public String getCategory() { return "movement"; }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!plugin.enabled) return;
        if (!plugin.isCheckEnabled("movement", "scaffold")) return;

        Player player = event.getPlayer();
        if (player.getGameMode() != GameMode.SURVIVAL) return;

        MovementData data = plugin.getData(player);
        if (data == null) return;

        Location placed = event.getBlock().getLocation();
        // Distance and angle are measured from the feet position that getLocation gives, not from
        // the eyes.
        Location feet = player.getLocation();
        double distance = placed.distance(feet);

        // Placements over 5 blocks away return before lastPlaceTime is set, so they do not restart
        // the interval.
        if (distance > 5.0) return;

        // Check direction angle to the block
        Vector toBlock = placed.toVector().subtract(feet.toVector()).normalize();
        Vector look    = feet.getDirection().normalize();
        double dot     = toBlock.dot(look);

        // Block placed close by and outside the look direction
        if (dot < 0.3 && distance < 2.0) {
            long now        = System.currentTimeMillis();
            long timeSinceLast = now - data.lastPlaceTime;
            float pitch     = feet.getPitch();

            // Rapid placement
            if (timeSinceLast < 85) {
                data.addViolation(getName(), 1.2);
                // Positive pitch means looking down; above 70 this adds 0.5 more, for 1.7 in all.
                if (pitch > 70) { data.addViolation(getName(), 0.5); }

                if (data.getViolation(getName()) > 5.0) {
                    plugin.flag(player, getName(),
                        String.format("rapid-place (time=%dms, pitch=%.1f)",
                        timeSinceLast, pitch), event);
                    data.handleViolation(getName(), 2.0);
                }
            } else {
                data.decayViolation(getName(), 0.15);
            }
        }

        // Every placement within 5 blocks resets the timer, including ones that failed the angle
        // test.
        data.lastPlaceTime = System.currentTimeMillis();
    }

    @Override
    public void check(Player player, MovementData data, Object event) {}
}
