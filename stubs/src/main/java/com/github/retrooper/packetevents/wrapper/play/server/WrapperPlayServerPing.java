// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing) for running AlphaAC without a Minecraft server.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Field: id. The client answers with a pong of the same id. */
public class WrapperPlayServerPing extends PacketWrapper<WrapperPlayServerPing> {
    public WrapperPlayServerPing(int id) {
        super(PacketType.Play.Server.PING);
        write("id", id);
    }
}
