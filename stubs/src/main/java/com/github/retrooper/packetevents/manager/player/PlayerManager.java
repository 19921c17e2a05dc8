// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.manager.player.PlayerManager) for running AlphaAC without a Minecraft server.
package com.github.retrooper.packetevents.manager.player;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public interface PlayerManager {
    /** Sends the packet to that Bukkit player, through the send listeners first. */
    void sendPacket(Object player, PacketWrapper<?> wrapper);
}
