// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerToggleSneakEvent) for running AlphaAC without a Minecraft server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerToggleSneakEvent implements Cancellable {
    private final Player player;
    private final boolean sneaking;
    private boolean cancelled;

    public PlayerToggleSneakEvent(Player player, boolean isSneaking) { this.player = player; this.sneaking = isSneaking; }

    public Player getPlayer() { return player; }
    /** The new state: true when the player starts sneaking. */
    public boolean isSneaking() { return sneaking; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
