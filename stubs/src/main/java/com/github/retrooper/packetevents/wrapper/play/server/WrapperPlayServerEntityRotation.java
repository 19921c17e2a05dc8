// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRotation) for running AlphaAC without a Minecraft server.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Fields: entityId, yaw, pitch, onGround. */
public class WrapperPlayServerEntityRotation extends PacketWrapper<WrapperPlayServerEntityRotation> {
    public WrapperPlayServerEntityRotation(PacketSendEvent event) { super(event); }

    public int getEntityId() { return readInt("entityId"); }
    public float getYaw() { return readFloat("yaw"); }
    public float getPitch() { return readFloat("pitch"); }
}
