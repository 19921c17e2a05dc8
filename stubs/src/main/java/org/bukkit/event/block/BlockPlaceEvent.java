// Stand-in for the Bukkit API (org.bukkit.event.block.BlockPlaceEvent) for running AlphaAC without a Minecraft server.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** Fired after the block is set; cancelling puts the old block back. */
public class BlockPlaceEvent implements Cancellable {
    private final Block placed;
    private final Player player;
    private boolean cancelled;

    public BlockPlaceEvent(Block placed, Player player) { this.placed = placed; this.player = player; }

    public Player getPlayer() { return player; }
    public Block getBlock() { return placed; }
    public Block getBlockPlaced() { return placed; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
