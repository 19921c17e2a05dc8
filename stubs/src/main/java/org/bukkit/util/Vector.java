// Stand-in for the Bukkit API (org.bukkit.util.Vector) for running AlphaAC without a Minecraft server.
package org.bukkit.util;

public class Vector implements Cloneable {
    private double x, y, z;

    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public Vector add(Vector v) { x += v.x; y += v.y; z += v.z; return this; }
    public Vector subtract(Vector v) { x -= v.x; y -= v.y; z -= v.z; return this; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public double dot(Vector v) { return x * v.x + y * v.y + z * v.z; }
    public double length() { return Math.sqrt(x * x + y * y + z * z); }

    public Vector normalize() {
        double len = length();
        x /= len; y /= len; z /= len;
        return this;
    }

    @Override public Vector clone() { return new Vector(x, y, z); }

    @Override public boolean equals(Object o) {
        if (!(o instanceof Vector)) return false;
        Vector v = (Vector) o;
        return Math.abs(x - v.x) < 1e-6 && Math.abs(y - v.y) < 1e-6 && Math.abs(z - v.z) < 1e-6;
    }

    /**
     * Rounds each coordinate to five decimals before hashing, while Bukkit hashes the exact bits
     * of each double.
     */
    @Override public int hashCode() {
        return 31 * (31 * Long.hashCode(Math.round(x * 1e5)) + Long.hashCode(Math.round(y * 1e5)))
                + Long.hashCode(Math.round(z * 1e5));
    }

    @Override public String toString() { return x + "," + y + "," + z; }
}
