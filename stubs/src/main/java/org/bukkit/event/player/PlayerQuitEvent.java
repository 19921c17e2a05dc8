// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerQuitEvent) for running AlphaAC without a Minecraft server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent {
    private final Player player;

    public PlayerQuitEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }
}
