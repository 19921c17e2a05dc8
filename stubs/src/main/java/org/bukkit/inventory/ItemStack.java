// Stand-in for the Bukkit API (org.bukkit.inventory.ItemStack) for running AlphaAC without a Minecraft server.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private Meta meta;
    /**
     * No method here adds enchantments, so this map stays empty and getEnchantmentLevel gives 0,
     * unlike Bukkit, where stacks and their meta carry enchantments.
     */
    private Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    /** A copy of the meta; changes count once given back with setItemMeta. Null for AIR. */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) return null;
        return meta == null ? new Meta() : meta.clone();
    }

    /**
     * Always returns true and accepts only meta made by this class, while Bukkit returns false for
     * meta that does not fit the item's type.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : (Meta) itemMeta.clone();
        return true;
    }

    public int getEnchantmentLevel(Enchantment ench) { return enchantments.getOrDefault(ench, 0); }

    public Map<Enchantment, Integer> getEnchantments() { return Collections.unmodifiableMap(new LinkedHashMap<>(enchantments)); }

    /** Same type, meta and enchantments; the amount may differ. */
    public boolean isSimilar(ItemStack o) {
        if (o == null) return false;
        if (o == this) return true;
        return type == o.type && Objects.equals(hasItemMeta() ? meta : null, o.hasItemMeta() ? o.meta : null)
                && enchantments.equals(o.enchantments);
    }

    @Override public boolean equals(Object o) {
        return o instanceof ItemStack && ((ItemStack) o).amount == amount && isSimilar((ItemStack) o);
    }

    @Override public int hashCode() { return Objects.hash(type, amount, hasItemMeta() ? meta : null, enchantments); }

    @Override public ItemStack clone() {
        ItemStack c = new ItemStack(type, amount);
        c.meta = meta == null ? null : meta.clone();
        c.enchantments = new LinkedHashMap<>(enchantments);
        return c;
    }

    @Override public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }

    /**
     * Holds only a display name and lore; Bukkit's meta also holds enchantments, flags and other
     * data.
     */
    private static final class Meta implements ItemMeta {
        private String displayName;
        private List<String> lore;

        boolean isEmpty() { return displayName == null && lore == null; }

        @Override public boolean hasDisplayName() { return displayName != null; }
        @Override public String getDisplayName() { return displayName == null ? "" : displayName; }
        @Override public void setDisplayName(String name) { displayName = name; }
        @Override public boolean hasLore() { return lore != null; }
        @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
        @Override public void setLore(List<String> l) { lore = l == null ? null : new ArrayList<>(l); }

        @Override public Meta clone() {
            Meta m = new Meta();
            m.displayName = displayName;
            m.lore = lore == null ? null : new ArrayList<>(lore);
            return m;
        }

        @Override public boolean equals(Object o) {
            return o instanceof Meta && Objects.equals(displayName, ((Meta) o).displayName) && Objects.equals(lore, ((Meta) o).lore);
        }

        @Override public int hashCode() { return Objects.hash(displayName, lore); }

        @Override public String toString() { return "meta{name=" + displayName + ", lore=" + lore + "}"; }
    }
}
