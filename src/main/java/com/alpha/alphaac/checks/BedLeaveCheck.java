/*
 * Scores a bed leave that follows the previous one by under 50 ms. It adds 2.0 to the BedLeave
 * score and escalates once the score passes 5.0, while a slower leave decays the score by 0.1.
 */
package com.alpha.alphaac.checks;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerBedLeaveEvent;

/**
 * Detects fast repeated bed leaving.
 * When the player leaves bed again too quickly, vl is increased.
 */
public final class BedLeaveCheck implements Check {

    private static final long BED_WINDOW_MS = 50L; // 1 tick

    @Override public String getName()     { return "BedLeave"; }
    @Override public String getCategory() { return "movement"; }

    @Override
    public void check(Player player, MovementData data, Object event) {
        if (!(event instanceof PlayerBedLeaveEvent)) return;

        long now       = System.currentTimeMillis();
        long lastLeave = data.lastBedLeaveTime;

        if (lastLeave > 0) {
            long diff = now - lastLeave;
            if (diff < BED_WINDOW_MS) {
                data.addViolation(getName(), 2.0);
                if (data.getViolation(getName()) > 5.0) {
                    data.handleViolation(getName(), 2.0);
                }
            } else {
                data.decayViolation(getName(), 0.1);
            }
        }

        // Stored on every leave so the next gap is timed from this one. With a stored time of 0 or
        // less, nothing is scored.
        data.lastBedLeaveTime = now;
    }
}
