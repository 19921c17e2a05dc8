package com.alpha.alphaac.checks;

import org.bukkit.Location;
import org.bukkit.Material;

/**
 * Looks up the block type at a location.
 */
public final class BlockLookup {

    private static final BlockLookup INSTANCE = new BlockLookup();

    public static BlockLookup getInstance() {
        return INSTANCE;
    }

    public final Material getBlockType(Location location) {
        return location.getBlock().getType();
    }
}
