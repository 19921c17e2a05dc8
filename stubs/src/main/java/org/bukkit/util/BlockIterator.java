// Stand-in for the Bukkit API (org.bukkit.util.BlockIterator) for running AlphaAC without a Minecraft server.
package org.bukkit.util;

import java.util.Iterator;
import java.util.NoSuchElementException;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Walks the blocks a ray passes through, one voxel at a time (Amanatides and Woo), starting with the
 * block that holds the start point and ending once maxDistance blocks of ray length are covered.
 */
public class BlockIterator implements Iterator<Block> {
    private final World world;
    private int bx, by, bz;
    private final int stepX, stepY, stepZ;
    private double tMaxX, tMaxY, tMaxZ;
    private final double tDeltaX, tDeltaY, tDeltaZ, maxT;
    private boolean first = true;

    public BlockIterator(World world, Vector start, Vector direction, double yOffset, int maxDistance) {
        this.world = world;
        double sx = start.getX(), sy = start.getY() + yOffset, sz = start.getZ();
        double len = direction.length();
        double dx = len == 0 ? 0 : direction.getX() / len;
        double dy = len == 0 ? 0 : direction.getY() / len;
        double dz = len == 0 ? 0 : direction.getZ() / len;
        bx = (int) Math.floor(sx); by = (int) Math.floor(sy); bz = (int) Math.floor(sz);
        stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        tDeltaX = stepX == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dx);
        tDeltaY = stepY == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dy);
        tDeltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dz);
        tMaxX = boundary(sx, bx, stepX, dx);
        tMaxY = boundary(sy, by, stepY, dy);
        tMaxZ = boundary(sz, bz, stepZ, dz);
        // Zero or less caps the walk at 100 blocks of ray length, while Bukkit treats 0 as no
        // limit.
        maxT = maxDistance <= 0 ? 100 : maxDistance;
    }

    private static double boundary(double s, int b, int step, double d) {
        if (step == 0) return Double.POSITIVE_INFINITY;
        return step > 0 ? (b + 1 - s) / d : (b - s) / d;
    }

    @Override public boolean hasNext() {
        if (first) return true;
        return Math.min(tMaxX, Math.min(tMaxY, tMaxZ)) <= maxT;
    }

    @Override public Block next() {
        if (!hasNext()) throw new NoSuchElementException();
        if (first) {
            first = false;
        } else if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
            bx += stepX; tMaxX += tDeltaX;
        } else if (tMaxY <= tMaxZ) {
            by += stepY; tMaxY += tDeltaY;
        } else {
            bz += stepZ; tMaxZ += tDeltaZ;
        }
        return world.getBlockAt(bx, by, bz);
    }
}
