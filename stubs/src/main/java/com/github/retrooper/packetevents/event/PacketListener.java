// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.event.PacketListener) for running AlphaAC without a Minecraft server.
package com.github.retrooper.packetevents.event;

public interface PacketListener {
    default void onPacketReceive(PacketReceiveEvent event) { }
    default void onPacketSend(PacketSendEvent event) { }
}
