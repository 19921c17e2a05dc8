package com.alpha.alphaac.checks;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Last position and rotation of an entity as the server told the client, with the time of the
 * last position update.
 */
public final class EntitySnapshot {

    public final int id;
    public double x, y, z;
    public float yaw, pitch;
    public long timestamp = System.currentTimeMillis();

    public EntitySnapshot(int id, double x, double y, double z, float yaw, float pitch) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public final Location toLocation(World world) {
        return new Location(world, x, y, z, yaw, pitch);
    }
}
