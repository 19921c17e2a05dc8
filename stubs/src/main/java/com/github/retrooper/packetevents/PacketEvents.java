// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.PacketEvents) for running AlphaAC without a Minecraft server.
package com.github.retrooper.packetevents;

/** Holds the API instance; the stand-in server sets it. */
public final class PacketEvents {
    private static volatile PacketEventsAPI<?> api;

    private PacketEvents() { }

    public static PacketEventsAPI<?> getAPI() { return api; }
    public static void setAPI(PacketEventsAPI<?> instance) { api = instance; }
}
