// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWindowConfirmation) for running AlphaAC without a Minecraft server.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Fields: windowId, actionId, accepted. */
public class WrapperPlayServerWindowConfirmation extends PacketWrapper<WrapperPlayServerWindowConfirmation> {
    public WrapperPlayServerWindowConfirmation(PacketSendEvent event) { super(event); }

    public int getWindowId() { return readInt("windowId"); }

    public short getActionId() { return (short) readInt("actionId"); }
}
