// Stand-in server part: the PacketEvents API and the players' network side for running AlphaAC without a Minecraft server.
package com.alpha.alphaac.standin;

import com.github.retrooper.packetevents.PacketEventsAPI;
import com.github.retrooper.packetevents.event.EventManager;
import com.github.retrooper.packetevents.event.PacketListener;
import com.github.retrooper.packetevents.event.PacketListenerCommon;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.manager.player.PlayerManager;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import org.bukkit.Location;

/**
 * Delivers client packets (receive) and server packets (send) to the packet listeners in priority
 * order. A sent ping that is not cancelled is answered by the player's client with a pong of the
 * same id, received that player's ping in milliseconds later.
 */
final class StandInPackets extends PacketEventsAPI<Object> {
    private static final class Reg extends PacketListenerCommon {
        PacketListener listener;
        PacketListenerPriority priority;
        PacketListenerCommon handle;
        int order;
    }

    private record Pong(StandInPlayer player, Object id, long due, long seq) { }

    private final StandInServer server;
    private final List<Reg> listeners = new ArrayList<>();
    private final PriorityQueue<Pong> pongs =
            new PriorityQueue<>(Comparator.comparingLong(Pong::due).thenComparingLong(Pong::seq));
    private long seq, regs;

    StandInPackets(StandInServer server) { this.server = server; }

    private final EventManager eventManager = new EventManager() {
        @Override public PacketListenerCommon registerListener(PacketListener l, PacketListenerPriority p) {
            Reg r = new Reg();
            r.listener = l;
            r.priority = p;
            r.handle = l instanceof PacketListenerCommon ? (PacketListenerCommon) l : r;
            r.order = (int) regs++;
            listeners.add(r);
            listeners.sort(Comparator.comparing((Reg x) -> x.priority).thenComparingInt(x -> x.order));
            return r.handle;
        }

        @Override public void unregisterListener(PacketListenerCommon l) { listeners.removeIf(r -> r.handle == l); }
    };

    private final PlayerManager playerManager = (player, wrapper) -> {
        if (!(wrapper.getPacketType() instanceof PacketType.Play.Server))
            throw new IllegalArgumentException("not a server packet: " + wrapper.getPacketType());
        if (player instanceof StandInPlayer && ((StandInPlayer) player).online)
            send((StandInPlayer) player, (PacketType.Play.Server) wrapper.getPacketType(), wrapper.getBuffer());
    };

    @Override public EventManager getEventManager() { return eventManager; }
    @Override public PlayerManager getPlayerManager() { return playerManager; }

    /** A packet from the player's client, through the receive listeners. */
    PacketReceiveEvent receive(StandInPlayer p, PacketType.Play.Client type, Map<String, Object> fields) {
        PacketReceiveEvent e = new PacketReceiveEvent(p, p.user, type, fields);
        for (Reg r : new ArrayList<>(listeners)) {
            try {
                r.listener.onPacketReceive(e);
            } catch (Throwable t) {
                server.error("PacketReceiveEvent " + type, t);
            }
        }
        return e;
    }

    /** A packet to the player's client, through the send listeners; an uncancelled ping gets its pong later. */
    PacketSendEvent send(StandInPlayer p, PacketType.Play.Server type, Map<String, Object> fields) {
        long sentAt = System.currentTimeMillis();
        PacketSendEvent e = new PacketSendEvent(p, p.user, type, fields);
        for (Reg r : new ArrayList<>(listeners)) {
            try {
                r.listener.onPacketSend(e);
            } catch (Throwable t) {
                server.error("PacketSendEvent " + type, t);
            }
        }
        // The pong is due exactly the player's set ping in milliseconds after the send, with no
        // jitter, whereas a real client's reply time varies with the network. The sequence number
        // breaks ties, so pongs due at the same moment arrive in the order their pings were sent.
        if (!e.isCancelled() && type == PacketType.Play.Server.PING)
            pongs.add(new Pong(p, fields.get("id"), sentAt + p.ping, seq++));
        return e;
    }

    long nextPongDue() { return pongs.isEmpty() ? Long.MAX_VALUE : pongs.peek().due; }

    void deliverPong() {
        Pong pong = pongs.poll();
        // A pong whose player has gone offline is dropped without being received. Each call
        // delivers only the single earliest pong, so the caller has to compare nextPongDue with
        // the clock and call this once per pong.
        if (pong == null || !pong.player.online) return;
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("id", pong.id);
        receive(pong.player, PacketType.Play.Client.PONG, f);
    }

    static Map<String, Object> fields(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Tells the viewer where the entity of that player is. */
    void sendTeleport(StandInPlayer viewer, StandInPlayer about) {
        Location l = about.location;
        send(viewer, PacketType.Play.Server.ENTITY_TELEPORT, fields("entityId", about.id,
                "position", new Vector3d(l.getX(), l.getY(), l.getZ()), "yaw", l.getYaw(), "pitch", l.getPitch(),
                "onGround", about.onGround));
    }

    void broadcastTeleport(StandInPlayer about) {
        for (StandInPlayer v : server.players()) if (v != about && v.canSee(about)) sendTeleport(v, about);
    }

    /** Tells every player who sees the mover how it moved from old to its current location. */
    void broadcastMove(StandInPlayer mover, Location old, boolean rotation) {
        Location l = mover.location;
        double dx = l.getX() - old.getX(), dy = l.getY() - old.getY(), dz = l.getZ() - old.getZ();
        boolean far = Math.abs(dx) > 8 || Math.abs(dy) > 8 || Math.abs(dz) > 8;
        boolean moved = dx != 0 || dy != 0 || dz != 0;
        for (StandInPlayer v : server.players()) {
            if (v == mover || !v.canSee(mover)) continue;
            if (far) sendTeleport(v, mover);
            else if (moved && rotation)
                send(v, PacketType.Play.Server.ENTITY_RELATIVE_MOVE_AND_ROTATION, fields("entityId", mover.id, "deltaX", dx,
                        "deltaY", dy, "deltaZ", dz, "yaw", l.getYaw(), "pitch", l.getPitch(), "onGround", mover.onGround));
            else if (moved)
                send(v, PacketType.Play.Server.ENTITY_RELATIVE_MOVE, fields("entityId", mover.id, "deltaX", dx,
                        "deltaY", dy, "deltaZ", dz, "onGround", mover.onGround));
            else if (rotation)
                send(v, PacketType.Play.Server.ENTITY_ROTATION, fields("entityId", mover.id, "yaw", l.getYaw(),
                        "pitch", l.getPitch(), "onGround", mover.onGround));
        }
    }
}
