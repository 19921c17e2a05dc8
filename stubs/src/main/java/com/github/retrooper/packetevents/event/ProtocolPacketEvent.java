// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.event.ProtocolPacketEvent) for running AlphaAC without a Minecraft server.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;
import java.util.Map;

/**
 * One packet on its way; its fields live in a map (the stand-in's "buffer") that wrappers built from
 * this event read and write.
 */
public abstract class ProtocolPacketEvent {
    private final Object player;
    private final User user;
    private final PacketTypeCommon packetType;
    private final Map<String, Object> buffer;
    private boolean cancelled;

    protected ProtocolPacketEvent(Object player, User user, PacketTypeCommon packetType, Map<String, Object> buffer) {
        this.player = player; this.user = user; this.packetType = packetType; this.buffer = buffer;
    }

    /** The Bukkit player the packet belongs to. */
    @SuppressWarnings("unchecked")
    public <T> T getPlayer() { return (T) player; }
    public User getUser() { return user; }
    public PacketTypeCommon getPacketType() { return packetType; }
    public Object getByteBuf() { return buffer; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
