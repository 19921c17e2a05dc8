// Stand-in for the Bukkit API (org.bukkit.event.block.BlockBreakEvent) for running AlphaAC without a Minecraft server.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Unlike Bukkit, no Event superclass and no drop or experience settings.
 */
public class BlockBreakEvent implements Cancellable {
    private final Block block;
    private final Player player;
    private boolean cancelled;

    public BlockBreakEvent(Block block, Player player) { this.block = block; this.player = player; }

    public Player getPlayer() { return player; }
    public Block getBlock() { return block; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
