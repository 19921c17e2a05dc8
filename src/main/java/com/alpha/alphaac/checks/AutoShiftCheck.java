/*
 * Scores sneak presses that come less than 100 ms after the previous press. Each such press adds
 * 2.0 to the AutoShift score and escalates once the score passes 5.0. A slower press decays the
 * score by 0.1.
 */
package com.alpha.alphaac.checks;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerToggleSneakEvent;

/**
 * Detects automatic sneaking macros.
 * When the player toggles sneak more rapidly than the window allows,
 * vl is increased.
 */
public final class AutoShiftCheck implements Check {

    private static final long SHIFT_WINDOW_MS = 100L;

    @Override public String getName()     { return "AutoShift"; }
    @Override public String getCategory() { return "movement"; }

    @Override
    public void check(Player player, MovementData data, Object event) {
        if (!(event instanceof PlayerToggleSneakEvent)) return;
        PlayerToggleSneakEvent e = (PlayerToggleSneakEvent) event;
        // Releases neither score nor update the stored time, so the gap runs from press to press.
        if (!e.isSneaking()) return; // only sneak press, not release

        long now      = System.currentTimeMillis();
        long lastShift = data.lastSneakTime;

        if (lastShift > 0) {
            long diff = now - lastShift;
            if (diff < SHIFT_WINDOW_MS) {
                data.addViolation(getName(), 2.0);
                if (data.getViolation(getName()) > 5.0) {
                    data.handleViolation(getName(), 2.0);
                }
            } else {
                data.decayViolation(getName(), 0.1);
            }
        }

        // Stored on every press, flagged or not. While the stored time is 0 or less, a press is
        // only recorded and not scored.
        data.lastSneakTime = now;
    }
}
