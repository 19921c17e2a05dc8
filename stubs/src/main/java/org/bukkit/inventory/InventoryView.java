// Stand-in for the Bukkit API (org.bukkit.inventory.InventoryView) for running AlphaAC without a Minecraft server.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    String getTitle();
}
