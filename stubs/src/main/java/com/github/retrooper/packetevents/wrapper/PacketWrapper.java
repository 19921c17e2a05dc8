// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.PacketWrapper) for running AlphaAC without a Minecraft server.
package com.github.retrooper.packetevents.wrapper;

import com.github.retrooper.packetevents.event.ProtocolPacketEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.util.Vector3i;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A typed view of one packet's fields. Built from an event it reads and writes that event's
 * fields; built from values it holds a new packet to send. Values may be given as text (as the
 * stand-in server's script does) and are converted when read.
 */
public abstract class PacketWrapper<T extends PacketWrapper<T>> {
    private final PacketTypeCommon packetType;
    private final Map<String, Object> buffer;

    @SuppressWarnings("unchecked")
    protected PacketWrapper(ProtocolPacketEvent event) {
        this.packetType = event.getPacketType();
        this.buffer = (Map<String, Object>) event.getByteBuf();
    }

    protected PacketWrapper(PacketTypeCommon packetType) {
        this.packetType = packetType;
        this.buffer = new LinkedHashMap<>();
    }

    public PacketTypeCommon getPacketType() { return packetType; }

    /** The packet's fields by name. */
    public Map<String, Object> getBuffer() { return buffer; }

    protected void write(String key, Object value) { buffer.put(key, value); }

    protected int readInt(String key) { return (int) readDouble(key); }

    protected float readFloat(String key) { return (float) readDouble(key); }

    protected double readDouble(String key) {
        Object v = buffer.get(key);
        if (v instanceof Number) return ((Number) v).doubleValue();
        return v == null ? 0 : Double.parseDouble(v.toString());
    }

    protected boolean readBoolean(String key) {
        Object v = buffer.get(key);
        return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString());
    }

    protected String readString(String key) {
        Object v = buffer.get(key);
        return v == null ? null : v.toString();
    }

    /** Text stands for UTF-8 bytes, with a comma for each NUL separator. */
    protected byte[] readBytes(String key) {
        Object v = buffer.get(key);
        if (v == null || v instanceof byte[]) return (byte[]) v;
        return v.toString().replace(',', '\0').getBytes(StandardCharsets.UTF_8);
    }

    protected <E extends Enum<E>> E readEnum(String key, Class<E> type, E def) {
        Object v = buffer.get(key);
        if (type.isInstance(v)) return type.cast(v);
        return v == null ? def : Enum.valueOf(type, v.toString().toUpperCase(Locale.ROOT));
    }

    /** A vector field, given as a Vector3d, as text "x,y,z", or as separate x, y and z fields. */
    protected Vector3d readVector3d(String key) {
        Object v = buffer.get(key);
        if (v instanceof Vector3d) return (Vector3d) v;
        if (v == null) return new Vector3d(readDouble("x"), readDouble("y"), readDouble("z"));
        String[] p = v.toString().split(",");
        return new Vector3d(Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]));
    }

    protected Vector3i readVector3i(String key) {
        Object v = buffer.get(key);
        if (v instanceof Vector3i) return (Vector3i) v;
        Vector3d d = readVector3d(key);
        return new Vector3i((int) Math.floor(d.getX()), (int) Math.floor(d.getY()), (int) Math.floor(d.getZ()));
    }
}
