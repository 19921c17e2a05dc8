// Stand-in for the Bukkit API (org.bukkit.util.RayTraceResult) for running AlphaAC without a Minecraft server.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public final class RayTraceResult {
    private final Vector hitPosition;
    private final Block hitBlock;
    private final BlockFace hitBlockFace;

    public RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace) {
        // A null position fails here with NullPointerException from clone; Bukkit's constructor
        // throws IllegalArgumentException instead.
        this.hitPosition = hitPosition.clone();
        this.hitBlock = hitBlock;
        this.hitBlockFace = hitBlockFace;
    }

    public Vector getHitPosition() { return hitPosition.clone(); }
    public Block getHitBlock() { return hitBlock; }
    public BlockFace getHitBlockFace() { return hitBlockFace; }

    @Override public String toString() { return "RayTraceResult[" + hitPosition + ", " + hitBlock + ", " + hitBlockFace + "]"; }
}
