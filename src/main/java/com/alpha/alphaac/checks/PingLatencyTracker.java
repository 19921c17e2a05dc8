package com.alpha.alphaac.checks;

import com.alpha.alphaac.Main;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPong;

import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Sends a Ping packet every second and updates MovementData.ping with the round-trip latency.
 */
public final class PingLatencyTracker {

    public final Main plugin;

    // Tracks which ping ID is awaiting a Pong reply per player
    public final ConcurrentHashMap<Player, Integer>  pendingPingIds = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Player, Long>     pingSentTimes  = new ConcurrentHashMap<>();

    public PingLatencyTracker(Main plugin) {
        this.plugin = plugin;
        // Fires a new ping for every online player every 20 ticks (~1 second).
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            // This runs off the main thread every 20 ticks, after a first delay of 20 ticks.
            // Players without MovementData get no ping and keep no entry.
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (this.plugin.getMovementData(player) == null) continue;

                // The id is a non-negative int. A new ping overwrites any id still awaiting a
                // reply, so a late pong for the earlier ping no longer matches and is dropped.
                final int  pingId   = (int) (Math.random() * Integer.MAX_VALUE);
                // The id and the send time live in two separate maps, and they are written one
                // after the other rather than as a single step.
                pendingPingIds.put(player, pingId);
                pingSentTimes.put(player,  System.currentTimeMillis());

                final com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing ping =
                        new com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing(pingId);
                com.github.retrooper.packetevents.PacketEvents.getAPI()
                        .getPlayerManager().sendPacket(player, ping);
            }
        }, 20L, 20L);
    }

    /**
     * Sends a ping with a fresh random id to the player and remembers when it was sent.
     */
    private void sendPing(Player player) {
        if (plugin.getMovementData(player) == null) return;
        final int pingId = (int) (Math.random() * Integer.MAX_VALUE);
        pendingPingIds.put(player, pingId);
        pingSentTimes.put(player,  System.currentTimeMillis());
        final com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing ping =
                new com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing(pingId);
        com.github.retrooper.packetevents.PacketEvents.getAPI()
                .getPlayerManager().sendPacket(player, ping);
    }

    /**
     * Handles an incoming Pong reply.
     * Computes RTT and writes it into the player's MovementData.
     */
    private void handlePong(Player player, PacketReceiveEvent event) {
        // Any packet other than a pong is ignored, so this can be called for every received
        // packet.
        if (event.getPacketType() != PacketType.Play.Client.PONG) return;

        final WrapperPlayClientPong wrapper = new WrapperPlayClientPong(event);
        final int receivedId = wrapper.getId();

        final Integer expectedId = pendingPingIds.get(player);
        // Only the most recent id counts. Stale, unknown or repeated pongs return here without
        // touching the stored ping.
        if (expectedId == null || expectedId != receivedId) return;

        final long sentTime = pingSentTimes.getOrDefault(player, 0L);
        final long rtt      = System.currentTimeMillis() - sentTime;

        final MovementData md = plugin.getMovementData(player);
        if (md != null) {
            md.ping = (int) rtt;
        }

        // Both entries are cleared once a reply matches, so a duplicate pong with the same id is
        // ignored.
        pendingPingIds.remove(player);
        pingSentTimes.remove(player);
    }
}
