// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerTeleportEvent) for running AlphaAC without a Minecraft server.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** Handlers of PlayerMoveEvent do not receive this event: handlers are chosen by exact event class. */
public class PlayerTeleportEvent extends PlayerMoveEvent {
    public PlayerTeleportEvent(Player player, Location from, Location to) { super(player, from, to); }
}
