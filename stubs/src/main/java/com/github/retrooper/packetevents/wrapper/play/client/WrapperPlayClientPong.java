// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPong) for running AlphaAC without a Minecraft server.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Field: id. */
public class WrapperPlayClientPong extends PacketWrapper<WrapperPlayClientPong> {
    public WrapperPlayClientPong(PacketReceiveEvent event) { super(event); }

    public int getId() { return readInt("id"); }
}
