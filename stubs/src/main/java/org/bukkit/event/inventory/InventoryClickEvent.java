// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryClickEvent) for running AlphaAC without a Minecraft server.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent implements Cancellable {
    private final InventoryView view;
    private final Inventory clickedInventory;
    private final int slot, rawSlot;
    private final ItemStack current, cursor;
    private boolean cancelled;

    /** clickedInventory is null for a click outside the window; slot is that inventory's own index. */
    public InventoryClickEvent(InventoryView view, Inventory clickedInventory, int slot, int rawSlot,
                               ItemStack currentItem, ItemStack cursor) {
        this.view = view; this.clickedInventory = clickedInventory; this.slot = slot; this.rawSlot = rawSlot;
        this.current = currentItem; this.cursor = cursor;
    }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public InventoryView getView() { return view; }
    /** The top inventory of the view. */
    public Inventory getInventory() { return view.getTopInventory(); }
    public Inventory getClickedInventory() { return clickedInventory; }
    public int getSlot() { return slot; }
    public int getRawSlot() { return rawSlot; }
    public ItemStack getCurrentItem() { return current; }
    public ItemStack getCursor() { return cursor; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
