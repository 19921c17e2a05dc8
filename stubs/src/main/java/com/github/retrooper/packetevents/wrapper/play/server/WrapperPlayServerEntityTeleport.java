// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityTeleport) for running AlphaAC without a Minecraft server.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Fields: entityId, position, yaw, pitch, onGround. */
public class WrapperPlayServerEntityTeleport extends PacketWrapper<WrapperPlayServerEntityTeleport> {
    public WrapperPlayServerEntityTeleport(PacketSendEvent event) { super(event); }

    public int getEntityId() { return readInt("entityId"); }
    public Vector3d getPosition() { return readVector3d("position"); }
    public float getYaw() { return readFloat("yaw"); }
    public float getPitch() { return readFloat("pitch"); }
}
