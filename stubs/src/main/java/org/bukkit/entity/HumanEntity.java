// Stand-in for the Bukkit API (org.bukkit.entity.HumanEntity) for running AlphaAC without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, InventoryHolder {
    PlayerInventory getInventory();
    GameMode getGameMode();
    void setGameMode(GameMode mode);
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
    /** The open container view, or the player's own inventory view when none is open. */
    InventoryView getOpenInventory();
    boolean isBlocking();
}
