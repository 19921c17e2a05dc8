// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.PacketEventsAPI) for running AlphaAC without a Minecraft server.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;
import com.github.retrooper.packetevents.manager.player.PlayerManager;

public abstract class PacketEventsAPI<T> {
    public abstract EventManager getEventManager();
    public abstract PlayerManager getPlayerManager();
}
