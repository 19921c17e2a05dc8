// Stand-in for the Bukkit API (org.bukkit.util.VoxelShape) for running AlphaAC without a Minecraft server.
package org.bukkit.util;

import java.util.Collection;

public interface VoxelShape {
    /** The boxes of the shape, relative to the block's corner. */
    Collection<BoundingBox> getBoundingBoxes();
}
