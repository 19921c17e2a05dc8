// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.event.PacketSendEvent) for running AlphaAC without a Minecraft server.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;
import java.util.Map;

/** A packet from the server to a client. */
public class PacketSendEvent extends ProtocolPacketEvent {
    public PacketSendEvent(Object player, User user, PacketTypeCommon packetType, Map<String, Object> fields) {
        super(player, user, packetType, fields);
    }
}
