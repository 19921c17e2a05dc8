// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.event.PacketListenerCommon) for running AlphaAC without a Minecraft server.
package com.github.retrooper.packetevents.event;

/** A registered packet listener, as the event manager keeps it. */
public abstract class PacketListenerCommon { }
