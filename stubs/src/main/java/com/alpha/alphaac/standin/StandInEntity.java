// Stand-in server part: an entity (a player's vehicle, for example) for running AlphaAC without a Minecraft server.
package com.alpha.alphaac.standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class StandInEntity implements Entity {
    final StandInServer server;
    final int id;
    final UUID uuid;
    final EntityType type;
    final String name;
    Location location;
    Vector velocity = new Vector(0, 0, 0);
    boolean valid = true, onGround = true;
    float fallDistance;
    StandInEntity vehicle;

    StandInEntity(StandInServer server, int id, UUID uuid, EntityType type, String name, Location location) {
        this.server = server; this.id = id; this.uuid = uuid; this.type = type; this.name = name;
        this.location = location.clone();
    }

    @Override public int getEntityId() { return id; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public EntityType getType() { return type; }
    @Override public String getName() { return name; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }

    @Override public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    @Override public boolean isValid() { return valid; }
    @Override public boolean isDead() { return !valid; }
    @Override public boolean isOnGround() { return onGround; }
    @Override public boolean isInWater() { return location.getBlock().getType() == Material.WATER; }
    @Override public boolean isInsideVehicle() { return vehicle != null; }
    @Override public Entity getVehicle() { return vehicle; }
    /**
     * Always true here, unlike Bukkit, where it follows the entity's gravity setting.
     */
    @Override public boolean hasGravity() { return true; }
    @Override public float getFallDistance() { return fallDistance; }
    @Override public Vector getVelocity() { return velocity.clone(); }

    /**
     * Every type except a boat gets a player's 0.6 by 1.8 box here, whereas Bukkit sizes the box
     * by entity type.
     */
    double width() { return type == EntityType.BOAT ? 1.375 : 0.6; }
    double height() { return type == EntityType.BOAT ? 0.5625 : 1.8; }

    /** The box around the feet position. */
    @Override public BoundingBox getBoundingBox() {
        double w = width() / 2;
        return new BoundingBox(location.getX() - w, location.getY(), location.getZ() - w,
                location.getX() + w, location.getY() + height(), location.getZ() + w);
    }

    @Override public String toString() { return getClass().getSimpleName() + "{" + name + ", id=" + id + "}"; }
}
