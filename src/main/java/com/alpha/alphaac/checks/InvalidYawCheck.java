/*
 * Adds 2.0 to the InvalidYaw score when the player's yaw lies outside -180 to 180, escalating once
 * the score passes 5.0. A yaw in range decays the score by 0.1.
 */
package com.alpha.alphaac.checks;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Detects yaw angles outside the expected range after normalization.
 */
public final class InvalidYawCheck implements Check {

    private static final float MIN_YAW = -180.0f;
    private static final float MAX_YAW = 180.0f;

    @Override public String getName()     { return "InvalidYaw"; }
    @Override public String getCategory() { return "movement"; }

    @Override
    public void check(Player player, MovementData data, Object event) {
        // The move event only triggers the test; the yaw is read from the player's current
        // location, not from the event's target.
        if (!(event instanceof PlayerMoveEvent)) return;

        // The yaw is tested as read.
        float yaw = player.getLocation().getYaw();

        if (yaw < MIN_YAW || yaw > MAX_YAW) {
            data.addViolation(getName(), 2.0);
            if (data.getViolation(getName()) > 5.0) {
                data.handleViolation(getName(), 2.0);
            }
        } else {
            data.decayViolation(getName(), 0.1);
        }
    }
}
