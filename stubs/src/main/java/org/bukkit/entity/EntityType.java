// Stand-in for the Bukkit API (org.bukkit.entity.EntityType) for running AlphaAC without a Minecraft server.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, GHAST, MAGMA_CUBE, SLIME, IRON_GOLEM, ENDER_DRAGON, WITHER, SPIDER, CAVE_SPIDER, WARDEN, BOAT
}
