// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.event.EventManager) for running AlphaAC without a Minecraft server.
package com.github.retrooper.packetevents.event;

/**
 * Delivers packet events to the registered listeners in priority order, LOWEST first. A cancelled
 * event still reaches the later listeners; the server drops it afterwards.
 */
public abstract class EventManager {
    /** Registers the listener; the handle returned (the listener itself when it is one) unregisters it. */
    public abstract PacketListenerCommon registerListener(PacketListener listener, PacketListenerPriority priority);
    public abstract void unregisterListener(PacketListenerCommon listener);
}
