// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryType) for running AlphaAC without a Minecraft server.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST("Chest"), BARREL("Barrel"), SHULKER_BOX("Shulker Box"), PLAYER("Inventory");

    private final String title;

    InventoryType(String title) { this.title = title; }

    public String getDefaultTitle() { return title; }
}
