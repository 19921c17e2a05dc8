// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMoveAndRotation) for running AlphaAC without a Minecraft server.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Fields: entityId, deltaX, deltaY, deltaZ, yaw, pitch, onGround. */
public class WrapperPlayServerEntityRelativeMoveAndRotation extends PacketWrapper<WrapperPlayServerEntityRelativeMoveAndRotation> {
    public WrapperPlayServerEntityRelativeMoveAndRotation(PacketSendEvent event) { super(event); }

    public int getEntityId() { return readInt("entityId"); }
    public double getDeltaX() { return readDouble("deltaX"); }
    public double getDeltaY() { return readDouble("deltaY"); }
    public double getDeltaZ() { return readDouble("deltaZ"); }
    public float getYaw() { return readFloat("yaw"); }
    public float getPitch() { return readFloat("pitch"); }
}
