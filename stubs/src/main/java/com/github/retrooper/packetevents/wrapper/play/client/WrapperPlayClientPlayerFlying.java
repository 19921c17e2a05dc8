// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying) for running AlphaAC without a Minecraft server.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Any of the four movement packets. Fields: x, y, z, yaw, pitch (when sent), onGround. */
public class WrapperPlayClientPlayerFlying extends PacketWrapper<WrapperPlayClientPlayerFlying> {
    public WrapperPlayClientPlayerFlying(PacketReceiveEvent event) { super(event); }

    public boolean isOnGround() { return readBoolean("onGround"); }
}
