// Stand-in server part: a player's inventory for running AlphaAC without a Minecraft server.
package com.alpha.alphaac.standin;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** 36 storage slots (slot 0 is held), armour (boots, leggings, chestplate, helmet) and the off hand. */
public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    private final ItemStack[] armor = new ItemStack[4];
    private ItemStack offHand;

    StandInPlayerInventory(StandInPlayer owner) { super(InventoryType.PLAYER, 36, "Inventory", owner); }

    private static ItemStack orAir(ItemStack i) { return i == null ? new ItemStack(Material.AIR, 0) : i; }

    @Override public ItemStack[] getArmorContents() { return armor.clone(); }

    @Override public void setArmorContents(ItemStack[] items) {
        for (int i = 0; i < 4; i++) armor[i] = items != null && i < items.length ? stored(items[i]) : null;
    }

    @Override public ItemStack getBoots() { return armor[0]; }
    @Override public ItemStack getLeggings() { return armor[1]; }
    @Override public ItemStack getChestplate() { return armor[2]; }
    @Override public ItemStack getHelmet() { return armor[3]; }
    @Override public void setBoots(ItemStack item) { armor[0] = stored(item); }
    @Override public void setLeggings(ItemStack item) { armor[1] = stored(item); }
    @Override public void setChestplate(ItemStack item) { armor[2] = stored(item); }
    @Override public void setHelmet(ItemStack item) { armor[3] = stored(item); }
    /**
     * The main hand is always storage slot 0 in this stub, unlike Bukkit, where it is the selected
     * hotbar slot.
     */
    @Override public ItemStack getItemInMainHand() { return orAir(getItem(0)); }
    @Override public void setItemInMainHand(ItemStack item) { setItem(0, item); }
    @Override public ItemStack getItemInOffHand() { return orAir(offHand); }
    @Override public void setItemInOffHand(ItemStack item) { offHand = stored(item); }

    @Override public void clear() {
        super.clear();
        java.util.Arrays.fill(armor, null);
        offHand = null;
    }

}
