// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.util.Vector3d) for running AlphaAC without a Minecraft server.
package com.github.retrooper.packetevents.util;

public final class Vector3d {
    private final double x, y, z;

    public Vector3d(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    @Override public boolean equals(Object o) {
        return o instanceof Vector3d && ((Vector3d) o).x == x && ((Vector3d) o).y == y && ((Vector3d) o).z == z;
    }

    @Override public int hashCode() { return java.util.Objects.hash(x, y, z); }

    /**
     * Gives "x,y,z", the text readVector3d parses; PacketEvents prints "X: x, Y: y, Z: z".
     */
    @Override public String toString() { return x + "," + y + "," + z; }
}
