// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.event.PacketListenerPriority) for running AlphaAC without a Minecraft server.
package com.github.retrooper.packetevents.event;

public enum PacketListenerPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
