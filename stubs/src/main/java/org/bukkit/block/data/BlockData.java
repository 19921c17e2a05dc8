// Stand-in for the Bukkit API (org.bukkit.block.data.BlockData) for running AlphaAC without a Minecraft server.
package org.bukkit.block.data;

public interface BlockData {
    /** For example minecraft:stone_slab[type=bottom]. */
    String getAsString();
}
