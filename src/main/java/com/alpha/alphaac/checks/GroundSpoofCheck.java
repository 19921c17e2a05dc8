package com.alpha.alphaac.checks;

import com.alpha.alphaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * GroundSpoof — Detects falsified onGround packets.
 *
 * Cross-references the client-reported onGround flag with server-side
 * block collision data.
 *
 * Signal:  client says onGround=true  but server says no collision beneath.
 */
public final class GroundSpoofCheck implements Listener {

    private final Main plugin;

    private final Map<UUID, GroundState> states = new ConcurrentHashMap<>();

    public GroundSpoofCheck(Main plugin) {
        this.plugin = plugin;
    }

    // ===== Ground State =====

    static final class GroundState {
        int strikes = 0;
        long lastSuspicionTime = 0;

        private void recordSuspicion() {
            strikes++;
            lastSuspicionTime = System.currentTimeMillis();
        }

        /**
         * Decays strikes over time so occasional false positives do not accumulate.
         */
        private void decayStrikes() {
            // Removes one strike per call once two seconds have passed since the last suspicion;
            // the timestamp is not renewed, so each later call can remove another.
            if (System.currentTimeMillis() - lastSuspicionTime > 2000 && strikes > 0) {
                strikes--;
            }
        }

        private int getStrikes() {
            return strikes;
        }

        private void resetStrikes() {
            strikes = 0;
        }
    }

    // ===== Event Handlers =====

    @EventHandler
    public final void onPlayerMove(PlayerMoveEvent event) {
        if (!plugin.enabled) return;
        if (!plugin.isCheckEnabled("movement", "groundspoof")) return;

        Player player = event.getPlayer();

        if (player.getGameMode() != GameMode.SURVIVAL) return;

        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;

        // Flight modes — client is not on ground by design.
        if (player.isFlying() && player.getAllowFlight()) return;
        if (player.isGliding() || player.isSwimming()
                || player.isRiptiding() || player.isClimbing()) return;

        // Skip mounted players.
        if (player.getVehicle() != null) return;

        // Skip while in liquid.
        if (data.isInLiquid()) return;

        // Skip after recent velocity.
        if (data.hasRecentVelocity()) return;

        // Skip shortly after joining.
        if (data.getTimeSinceJoin() < 1500) return;

        // State is created before the null and snow checks, so skipped moves still leave an entry.
        GroundState state = states.computeIfAbsent(player.getUniqueId(), k -> new GroundState());

        Location to = event.getTo();
        if (to == null) return;

        double deltaY = to.getY() - event.getFrom().getY();
        boolean clientOnGround = player.isOnGround();

        // Ground is computed before the snow/carpet skip, and that skip returns without decaying
        // strikes.
        boolean serverOnGround = CollisionUtils.isStandingOn(to);

        // Skip thin snow/carpet false positives.
        if (CollisionUtils.isInSnowOrCarpet(to)) return;

        if (clientOnGround && !serverOnGround && deltaY < -0.25) {
            state.recordSuspicion();

            // Five strikes flag, then the count starts over.
            if (state.getStrikes() >= 5) {
                // The client flag is always true in this branch, so it is printed as a constant.
                plugin.flag(player, "GroundSpoof",
                        String.format("client=%b server=%b dY=%.2f",
                                Boolean.TRUE, serverOnGround, deltaY),
                        null);
                state.resetStrikes();
            }
        } else {
            // Otherwise decay old strikes.
            if (System.currentTimeMillis() - state.lastSuspicionTime > 2000) {
                // Decay happens only on moves outside the suspicious branch: one strike per move
                // after two quiet seconds.
                if (state.getStrikes() > 0) {
                    state.decayStrikes();
                }
            }
        }
    }

    @EventHandler
    public final void onPlayerQuit(PlayerQuitEvent event) {
        removeState(event.getPlayer().getUniqueId());
    }

    private void removeState(UUID uuid) {
        states.remove(uuid);
    }
}
