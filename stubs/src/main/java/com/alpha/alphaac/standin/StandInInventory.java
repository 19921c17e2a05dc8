// Stand-in server part: an inventory with a title, slots and viewers for running AlphaAC without a Minecraft server.
package com.alpha.alphaac.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Items are copied in on set and handed out as they are stored, so a change to a got item is live. */
public class StandInInventory implements Inventory {
    final InventoryType type;
    final String title;
    final InventoryHolder holder;
    final ItemStack[] items;
    final List<HumanEntity> viewers = new ArrayList<>();

    StandInInventory(InventoryType type, int size, String title, InventoryHolder holder) {
        this.type = type; this.title = title; this.holder = holder; this.items = new ItemStack[size];
    }

    static ItemStack stored(ItemStack item) {
        return item == null || item.getType() == Material.AIR || item.getAmount() <= 0 ? null : item.clone();
    }

    void changed() {
        for (HumanEntity v : viewers) ((StandInPlayer) v).guiDirty = true;
    }

    @Override public int getSize() { return items.length; }
    @Override public InventoryType getType() { return type; }
    @Override public ItemStack getItem(int index) { return items[index]; }

    @Override public void setItem(int index, ItemStack item) {
        items[index] = stored(item);
        changed();
    }

    @Override public ItemStack[] getContents() { return items.clone(); }

    @Override public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) throw new IllegalArgumentException("Too many items: " + contents.length);
        for (int i = 0; i < items.length; i++) items[i] = i < contents.length ? stored(contents[i]) : null;
        changed();
    }

    int firstEmpty() {
        for (int i = 0; i < items.length; i++) if (items[i] == null) return i;
        return -1;
    }

    @Override public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < add.length; n++) {
            ItemStack it = add[n];
            // A null element is skipped here, unlike Bukkit's addItem, which throws
            // IllegalArgumentException for one.
            if (it == null || it.getType() == Material.AIR) continue;
            int amount = it.getAmount(), max = it.getMaxStackSize();
            for (int i = 0; i < items.length && amount > 0; i++) {
                if (items[i] != null && items[i].isSimilar(it) && items[i].getAmount() < max) {
                    int moved = Math.min(amount, max - items[i].getAmount());
                    items[i].setAmount(items[i].getAmount() + moved);
                    amount -= moved;
                }
            }
            while (amount > 0 && firstEmpty() >= 0) {
                ItemStack put = it.clone();
                put.setAmount(Math.min(amount, max));
                items[firstEmpty()] = put;
                amount -= put.getAmount();
            }
            if (amount > 0) {
                ItemStack rest = it.clone();
                rest.setAmount(amount);
                left.put(n, rest);
            }
        }
        changed();
        return left;
    }

    @Override public void remove(ItemStack item) {
        for (int i = 0; i < items.length; i++) if (item != null && item.equals(items[i])) items[i] = null;
        changed();
    }

    @Override public void clear() {
        java.util.Arrays.fill(items, null);
        changed();
    }


    @Override public String toString() { return "Inventory{" + type + ", " + title + "}"; }

    /** What a player has open: a container above their own inventory. */
    static final class View implements InventoryView {
        final StandInPlayer player;
        final Inventory top;
        final String title;

        View(StandInPlayer player, Inventory top, String title) { this.player = player; this.top = top; this.title = title; }

        @Override public Inventory getTopInventory() { return top; }
        @Override public Inventory getBottomInventory() { return player.getInventory(); }
        @Override public HumanEntity getPlayer() { return player; }
        @Override public String getTitle() { return title; }
    }
}
