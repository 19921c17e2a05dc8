// Stand-in for the Bukkit API (org.bukkit.entity.Entity) for running AlphaAC without a Minecraft server.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public interface Entity {
    int getEntityId();
    UUID getUniqueId();
    EntityType getType();
    String getName();
    /** A copy of the entity's position. */
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    boolean isValid();
    boolean isDead();
    boolean isOnGround();
    boolean isInWater();
    boolean isInsideVehicle();
    Entity getVehicle();
    boolean hasGravity();
    float getFallDistance();
    Vector getVelocity();
    BoundingBox getBoundingBox();
}
