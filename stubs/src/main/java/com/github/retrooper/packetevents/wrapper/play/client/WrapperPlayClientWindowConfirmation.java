// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientWindowConfirmation) for running AlphaAC without a Minecraft server.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Fields: windowId, actionId, accepted. */
public class WrapperPlayClientWindowConfirmation extends PacketWrapper<WrapperPlayClientWindowConfirmation> {
    public WrapperPlayClientWindowConfirmation(PacketReceiveEvent event) { super(event); }

    public int getWindowId() { return readInt("windowId"); }

    public short getActionId() { return (short) readInt("actionId"); }
}
