package com.alpha.alphaac.checks;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Detects invalid pitch angles exceeding valid range.
 */
public final class InvalidPitchCheck implements Check {

    private static final float MIN_PITCH = -90.0f;
    private static final float MAX_PITCH = 90.0f;

    @Override public String getName()     { return "InvalidPitch"; }
    @Override public String getCategory() { return "movement"; }

    @Override
    public void check(Player player, MovementData data, Object event) {
        if (!(event instanceof PlayerMoveEvent)) return;
        PlayerMoveEvent e = (PlayerMoveEvent) event;

        // Reads the event's target, the pitch the client sent. Pitch outside -90 to 90 adds 2.0;
        // pitch in range decays the score by 0.1.
        float pitch = e.getTo().getPitch();

        if (pitch < MIN_PITCH || pitch > MAX_PITCH) {
            data.addViolation(getName(), 2.0);
            // Handling runs only while the score read back exceeds 5.0.
            if (data.getViolation(getName()) > 5.0) {
                data.handleViolation(getName(), 2.0);
            }
        } else {
            data.decayViolation(getName(), 0.1);
        }
    }
}
