// Stand-in for the Bukkit API (org.bukkit.inventory.PlayerInventory) for running AlphaAC without a Minecraft server.
package org.bukkit.inventory;

/** 36 storage slots (0-8 the hot bar, slot 0 held), four armour slots and the off hand. */
public interface PlayerInventory extends Inventory {
    /** Boots, leggings, chestplate, helmet. */
    ItemStack[] getArmorContents();
    void setArmorContents(ItemStack[] items);
    ItemStack getHelmet();
    ItemStack getChestplate();
    ItemStack getLeggings();
    ItemStack getBoots();
    void setHelmet(ItemStack item);
    void setChestplate(ItemStack item);
    void setLeggings(ItemStack item);
    void setBoots(ItemStack item);
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
    ItemStack getItemInOffHand();
    void setItemInOffHand(ItemStack item);
}
