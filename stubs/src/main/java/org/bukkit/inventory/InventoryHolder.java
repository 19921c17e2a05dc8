// Stand-in for the Bukkit API (org.bukkit.inventory.InventoryHolder) for running AlphaAC without a Minecraft server.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
