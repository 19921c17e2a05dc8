package com.alpha.alphaac.checks;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Static block-support tests used for ground detection; the class cannot be instantiated.
 */
public final class CollisionUtils2 {

    /**
     * An offset of 0.3 on each axis reaches the edges of a 0.6-wide player box, so standing on a
     * block edge still counts.
     */
    private static final double STEP = 0.3;
    private static final double[][] OFFSETS = {
        {0.0, 0.0},
        {-STEP, 0.0},
        { STEP, 0.0},
        {0.0, -STEP},
        {0.0,  STEP}
    };

    private CollisionUtils2() {}

    // Looks at the feet block and the one below, at the centre and at four edge offsets
    public static boolean isStandingOn(Location loc) {
        double px = loc.getX();
        double py = loc.getY();
        double pz = loc.getZ();

        World world = loc.getWorld();
        // A location without a world is never standing on anything.
        if (world == null) return false;

        for (double[] off : OFFSETS) {
            double checkX = px + off[0];
            double checkZ = pz + off[1];

            // dy = -1 is the block below the feet and dy = 0 the block the feet are in, which
            // catches slabs, snow and carpet at feet level.
            for (int dy = -1; dy <= 0; dy++) {
                double blockY = py + dy;
                int bx = (int) Math.floor(checkX);
                int by = (int) Math.floor(blockY);
                int bz = (int) Math.floor(checkZ);

                Block block = world.getBlockAt(bx, by, bz);
                Material type = block.getType();

                if (type == Material.AIR || type == Material.WATER || type == Material.LAVA) continue;

                boolean standable;

                // Thin or partial blocks count as support with no height test.
                if (type == Material.SNOW || type.name().contains("CARPET")) {
                    standable = true;
                }
                else if (type == Material.LILY_PAD) {
                    standable = true;
                }
                else if (type == Material.SCAFFOLDING) {
                    standable = true;
                }
                else if (type.isSolid()) {
                    // A full block at y=64 has its top at 65; bottom slabs and bottom-half stairs
                    // have theirs at 64.5.
                    double blockSurface = block.getY() + 1.0;

                    String state = block.getBlockData().getAsString();
                    // Only the state string separates a bottom slab from top and double slabs,
                    // which keep the full-block top.
                    if (type.name().contains("SLAB") && !state.contains("top") && !state.contains("double")) {
                        blockSurface = block.getY() + 0.5;
                    }
                    if (type.name().contains("STAIR") && state.contains("half=bottom")) {
                        blockSurface = block.getY() + 0.5;
                    }

                    // Feet must lie between 0.1 below the top and just under 0.6 above it. py=65.5
                    // over a full block at 64 counts; 65.6 does not.
                    standable = (py - blockSurface < 0.6 && py >= blockSurface - 0.1);
                }
                else {
                    standable = false;
                }

                if (standable) return true;
            }
        }
        return false;
    }

    public static boolean isInSnowOrCarpet(Location loc) {
        // Looks only at the block containing the feet. The location must have a world.
        Block feet = loc.getWorld().getBlockAt(
            loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        Material type = feet.getType();

        if (type.name().contains("CARPET"))      return true;
        if (type == Material.SNOW)               return true;
        if (type == Material.LILY_PAD)           return true;
        if (type == Material.SCAFFOLDING)        return true;
        if (type == Material.POWDER_SNOW)        return true;

        return false;
    }

    /**
     * Applies the same support rule as one probe of isStandingOn, to a single block.
     */
    private static boolean isBlockSupporting(Block below, double playerY) {
        Material type = below.getType();
        if (type == Material.AIR || type == Material.WATER || type == Material.LAVA) return false;

        if (type == Material.SNOW || type.name().contains("CARPET"))   return true;
        if (type == Material.LILY_PAD)                                return true;
        if (type == Material.SCAFFOLDING)                             return true;

        if (type.isSolid()) {
            double surface = below.getY() + 1.0;

            String state = below.getBlockData().getAsString();
            if (type.name().contains("SLAB") && !state.contains("top") && !state.contains("double")) {
                surface = below.getY() + 0.5;
            }
            if (type.name().contains("STAIR") && state.contains("half=bottom")) {
                surface = below.getY() + 0.5;
            }

            return (playerY - surface < 0.6 && playerY >= surface - 0.1);
        }

        return false;
    }
}
