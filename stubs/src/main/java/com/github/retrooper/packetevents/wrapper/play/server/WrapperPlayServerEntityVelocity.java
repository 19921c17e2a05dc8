// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityVelocity) for running AlphaAC without a Minecraft server.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Fields: entityId, velocity. */
public class WrapperPlayServerEntityVelocity extends PacketWrapper<WrapperPlayServerEntityVelocity> {
    public WrapperPlayServerEntityVelocity(PacketSendEvent event) { super(event); }

    public int getEntityId() { return readInt("entityId"); }
    public Vector3d getVelocity() { return readVector3d("velocity"); }
}
