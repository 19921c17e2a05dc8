// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClientStatus) for running AlphaAC without a Minecraft server.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Field: action. */
public class WrapperPlayClientClientStatus extends PacketWrapper<WrapperPlayClientClientStatus> {
    public enum Action { PERFORM_RESPAWN, REQUEST_STATS, OPEN_INVENTORY_ACHIEVEMENT }

    public WrapperPlayClientClientStatus(PacketReceiveEvent event) { super(event); }

    public Action getAction() { return readEnum("action", Action.class, Action.PERFORM_RESPAWN); }
}
