// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.player.ClientVersion) for running AlphaAC without a Minecraft server.
package com.github.retrooper.packetevents.protocol.player;

public enum ClientVersion { V_1_20_5 }
