// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMove) for running AlphaAC without a Minecraft server.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Fields: entityId, deltaX, deltaY, deltaZ, onGround. */
public class WrapperPlayServerEntityRelativeMove extends PacketWrapper<WrapperPlayServerEntityRelativeMove> {
    public WrapperPlayServerEntityRelativeMove(PacketSendEvent event) { super(event); }

    public int getEntityId() { return readInt("entityId"); }
    public double getDeltaX() { return readDouble("deltaX"); }
    public double getDeltaY() { return readDouble("deltaY"); }
    public double getDeltaZ() { return readDouble("deltaZ"); }
}
