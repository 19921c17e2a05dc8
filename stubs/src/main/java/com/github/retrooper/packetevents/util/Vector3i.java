// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.util.Vector3i) for running AlphaAC without a Minecraft server.
package com.github.retrooper.packetevents.util;

public final class Vector3i {
    private final int x, y, z;

    public Vector3i(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    @Override public boolean equals(Object o) {
        return o instanceof Vector3i && ((Vector3i) o).x == x && ((Vector3i) o).y == y && ((Vector3i) o).z == z;
    }

    @Override public int hashCode() { return java.util.Objects.hash(x, y, z); }

    /**
     * Gives "x,y,z"; PacketEvents prints "X: x, Y: y, Z: z" instead.
     */
    @Override public String toString() { return x + "," + y + "," + z; }
}
