// Stand-in for the Bukkit API (org.bukkit.World) for running AlphaAC without a Minecraft server.
package org.bukkit;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World {
    String getName();
    Block getBlockAt(int x, int y, int z);
    Block getBlockAt(Location location);
    List<Entity> getEntities();
    void strikeLightningEffect(Location location);
    void playSound(Location location, Sound sound, float volume, float pitch);
    /** The first block whose collision shape the ray hits within maxDistance, or null. */
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance);
}
