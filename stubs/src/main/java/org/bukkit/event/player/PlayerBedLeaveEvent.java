// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerBedLeaveEvent) for running AlphaAC without a Minecraft server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerBedLeaveEvent {
    private final Player player;

    public PlayerBedLeaveEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }
}
