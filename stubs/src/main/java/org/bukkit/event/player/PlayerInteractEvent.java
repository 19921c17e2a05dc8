// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerInteractEvent) for running AlphaAC without a Minecraft server.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent implements Cancellable {
    private final Player player;
    private final Action action;
    private final ItemStack item;
    private final Block clickedBlock;
    private final BlockFace blockFace;
    private boolean cancelled;

    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace) {
        this.player = player; this.action = action; this.item = item; this.clickedBlock = clickedBlock; this.blockFace = clickedFace;
    }

    public Player getPlayer() { return player; }
    public Action getAction() { return action; }
    /** The item in hand, or null when the hand is empty. */
    public ItemStack getItem() { return item; }
    public Block getClickedBlock() { return clickedBlock; }
    public BlockFace getBlockFace() { return blockFace; }
    @Override public boolean isCancelled() { return cancelled; }
    /**
     * Cancelling here only stores this flag, whereas in Bukkit it sets both clicked-block use and
     * item use to deny, and isCancelled reads the block-use result.
     */
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
