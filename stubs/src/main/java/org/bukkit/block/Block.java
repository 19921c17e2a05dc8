// Stand-in for the Bukkit API (org.bukkit.block.Block) for running AlphaAC without a Minecraft server.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

public interface Block {
    Material getType();
    void setType(Material type);
    int getX();
    int getY();
    int getZ();
    World getWorld();
    Location getLocation();
    Block getRelative(BlockFace face);
    BlockData getBlockData();
    /** The block's shape in world coordinates; an empty box at the corner for a block without one. */
    BoundingBox getBoundingBox();
    VoxelShape getCollisionShape();
}
