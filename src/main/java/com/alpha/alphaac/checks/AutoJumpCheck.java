package com.alpha.alphaac.checks;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Detects automatic jumping used for movement automation.
 * Tracks how frequently the player jumps within very short time
 * intervals, which indicates auto-jump behavior.
 */
public final class AutoJumpCheck implements Check {

    private static final long JUMP_WINDOW_MS = 100L;

    @Override public String getName()     { return "AutoJump"; }
    @Override public String getCategory() { return "movement"; }

    /**
     * A rise in Y on the first move off the ground counts as a jump; the rest of the jump's rise does
     * not. Two jumps less than 100 ms apart add 2.0; a slower jump decays the score by 0.1.
     */
    @Override
    public void check(Player player, MovementData data, Object event) {
        if (!(event instanceof PlayerMoveEvent)) return;
        PlayerMoveEvent e = (PlayerMoveEvent) event;

        // Detect upward movement (jump) that leaves the ground
        if (e.getTo().getY() <= e.getFrom().getY() || data.getAirTicks() > 1) return;

        long now = System.currentTimeMillis();
        long lastJump = data.lastJumpTime;

        // A lastJumpTime of 0 means no earlier rise was seen, so the first rise only records its
        // time.
        if (lastJump > 0) {
            long diff = now - lastJump;
            if (diff < JUMP_WINDOW_MS) {
                data.addViolation(getName(), 2.0);
                if (data.getViolation(getName()) > 5.0) {
                    data.handleViolation(getName(), 2.0);
                }
            } else {
                data.decayViolation(getName(), 0.1);
            }
        }

        // This is set on every jump, flagged or not, so each interval is measured from the
        // previous jump.
        data.lastJumpTime = now;
    }
}
