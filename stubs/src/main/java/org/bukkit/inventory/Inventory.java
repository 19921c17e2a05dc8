// Stand-in for the Bukkit API (org.bukkit.inventory.Inventory) for running AlphaAC without a Minecraft server.
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    int getSize();
    InventoryType getType();
    /** The item in the slot, or null when it is empty. */
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    ItemStack[] getContents();
    void setContents(ItemStack[] items);
    /** Adds the items to similar stacks first, then to empty slots; returns what did not fit. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    /** Removes every stack of the same type, meta and amount. */
    void remove(ItemStack item);
    void clear();
}
