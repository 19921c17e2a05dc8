// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon) for running AlphaAC without a Minecraft server.
package com.github.retrooper.packetevents.protocol.packettype;

/** A packet type; compared by identity. */
public interface PacketTypeCommon { }
