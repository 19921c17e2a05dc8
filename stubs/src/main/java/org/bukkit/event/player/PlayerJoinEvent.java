// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerJoinEvent) for running AlphaAC without a Minecraft server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent {
    private final Player player;
    private String joinMessage;

    public PlayerJoinEvent(Player player, String joinMessage) { this.player = player; this.joinMessage = joinMessage; }

    public Player getPlayer() { return player; }
    public void setJoinMessage(String joinMessage) { this.joinMessage = joinMessage; }
}
