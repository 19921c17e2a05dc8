// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging) for running AlphaAC without a Minecraft server.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Fields: action, position (or x, y, z), face. */
public class WrapperPlayClientPlayerDigging extends PacketWrapper<WrapperPlayClientPlayerDigging> {
    public WrapperPlayClientPlayerDigging(PacketReceiveEvent event) { super(event); }

    public DiggingAction getAction() { return readEnum("action", DiggingAction.class, DiggingAction.START_DIGGING); }
    public Vector3i getBlockPosition() { return readVector3i("position"); }
}
