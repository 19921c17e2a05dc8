// Stand-in server part: an online player and its state for running AlphaAC without a Minecraft server.
package com.alpha.alphaac.standin;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.User;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class StandInPlayer extends StandInEntity implements Player {
    final User user = new User(ClientVersion.V_1_20_5);
    final Set<String> permissions = new HashSet<>();
    final Set<UUID> hidden = new HashSet<>();
    final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    boolean op, online = true, allowFlight, flying, gliding, sprinting, sneaking, guiDirty;
    GameMode gameMode = GameMode.SURVIVAL;
    String brand, guiShown;
    int ping = 20, windowId, teleports;
    ItemStack cursor;
    StandInInventory.View view;

    StandInPlayer(StandInServer server, int id, UUID uuid, String name, Location location) {
        super(server, id, uuid, EntityType.PLAYER, name, location);
    }

    // ---- CommandSender

    @Override public void sendMessage(String message) {
        for (String line : String.valueOf(message).split("\n")) server.print("[to " + name + "] " + line);
    }

    @Override public boolean isOp() { return op; }

    /**
     * Nodes given at join, then what a held parent's children in plugin.yml say, then plugin.yml's
     * default for the node (true, false, op, not op); a node plugin.yml does not declare: ops only.
     */
    @Override public boolean hasPermission(String node) { return hasPermission(node, 0); }

    boolean hasPermission(String node, int depth) {
        if (permissions.contains(node)) return true;
        Boolean inherited = server.permissionFromParents(this, node, depth);
        if (inherited != null) return inherited;
        String def = server.permissionDefault(node);
        if (def == null || def.equals("op")) return op;
        if (def.equals("true")) return true;
        if (def.equals("false")) return false;
        return !op;
    }

    // ---- Entity

    @Override public boolean isValid() { return online && valid; }

    /** Fires PlayerTeleportEvent; unless it is cancelled moves the player and tells the players who see them. */
    @Override public boolean teleport(Location to) {
        if (!online) return false;
        PlayerTeleportEvent e = server.call(new PlayerTeleportEvent(this, getLocation(), to.clone()));
        if (e.isCancelled()) return false;
        teleports++;
        location = e.getTo().clone();
        fallDistance = 0;
        onGround = ((StandInWorld) location.getWorld()).isOnGround(location);
        // The vehicle moves along with the player here, whereas Bukkit dismounts a riding player
        // before teleporting.
        if (vehicle != null) vehicle.location = location.clone();
        server.packets.broadcastTeleport(this);
        return true;
    }

    // ---- LivingEntity

    @Override public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }
    @Override public boolean hasPotionEffect(PotionEffectType t) { return effects.containsKey(t); }
    @Override public PotionEffect getPotionEffect(PotionEffectType t) { return effects.get(t); }
    @Override public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }

    @Override public boolean addPotionEffect(PotionEffect e) {
        effects.put(e.getType(), e);
        return true;
    }

    /** One tick of every effect's remaining time. */
    void tickEffects() {
        effects.replaceAll((t, e) -> e.getDuration() < 0 ? e : new PotionEffect(t, e.getDuration() - 1, e.getAmplifier()));
        effects.values().removeIf(e -> e.getDuration() == 0);
    }

    @Override public boolean isGliding() { return gliding; }
    /**
     * Swimming, riptiding and climbing are always false in this stub, unlike Bukkit, which reports
     * the player's actual state.
     */
    @Override public boolean isSwimming() { return false; }
    @Override public boolean isRiptiding() { return false; }
    @Override public boolean isClimbing() { return false; }

    // ---- HumanEntity

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public GameMode getGameMode() { return gameMode; }

    @Override public void setGameMode(GameMode mode) {
        gameMode = mode;
        allowFlight = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        flying = mode == GameMode.SPECTATOR || (allowFlight && flying);
    }

    @Override public InventoryView openInventory(Inventory inv) {
        detachView();
        String title = inv instanceof StandInInventory ? ((StandInInventory) inv).title : inv.getType().getDefaultTitle();
        view = new StandInInventory.View(this, inv, title);
        if (inv instanceof StandInInventory) ((StandInInventory) inv).viewers.add(this);
        windowId = windowId % 100 + 1;
        guiDirty = true;
        guiShown = null;
        return view;
    }

    private void detachView() {
        if (view != null && view.top instanceof StandInInventory) ((StandInInventory) view.top).viewers.remove(this);
        view = null;
        guiDirty = false;
    }

    @Override public void closeInventory() {
        if (view == null) return;
        detachView();
        server.print("[gui " + name + "] closed");
    }

    @Override public InventoryView getOpenInventory() {
        return view != null ? view : new StandInInventory.View(this, inventory, "Crafting");
    }

    /**
     * Always false here, while Bukkit reports whether the player is raising a shield.
     */
    @Override public boolean isBlocking() { return false; }

    // ---- Player

    @Override public String getClientBrandName() { return brand; }
    @Override public boolean isOnline() { return online; }
    @Override public int getPing() { return ping; }
    /**
     * Fixed at the default 0.2 here, while Bukkit returns whatever setWalkSpeed last set.
     */
    @Override public float getWalkSpeed() { return 0.2f; }
    @Override public boolean getAllowFlight() { return allowFlight; }

    @Override public void setAllowFlight(boolean flight) {
        allowFlight = flight;
        if (!flight) flying = false;
    }

    @Override public boolean isFlying() { return flying; }

    @Override public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = value;
    }

    @Override public boolean isSneaking() { return sneaking; }
    @Override public boolean isSprinting() { return sprinting; }

    @Override public void playSound(Location l, Sound sound, float volume, float pitch) {
        server.print("[sound " + name + "] " + sound);
    }

    @Override public void hidePlayer(Plugin plugin, Player other) {
        if (other != this && hidden.add(other.getUniqueId())) server.print("[hide " + other.getName() + " from " + name + "]");
    }

    @Override public void showPlayer(Plugin plugin, Player other) {
        if (!hidden.remove(other.getUniqueId())) return;
        server.print("[show " + other.getName() + " to " + name + "]");
        if (online && other.isOnline()) server.packets.sendTeleport(this, (StandInPlayer) other);
    }

    @Override public boolean canSee(Player other) { return !hidden.contains(other.getUniqueId()); }

    @Override public void kickPlayer(String message) {
        if (!online) return;
        server.print("[kick " + name + "] " + message);
        server.quit(this);
    }

    /** Puts the item in the slot the script names: head, chest, legs, feet, offhand or hand. */
    void equip(String slot, ItemStack item) {
        switch (slot.toLowerCase()) {
            case "head": inventory.setHelmet(item); break;
            case "chest": inventory.setChestplate(item); break;
            case "legs": inventory.setLeggings(item); break;
            case "feet": inventory.setBoots(item); break;
            case "offhand": inventory.setItemInOffHand(item); break;
            case "hand": inventory.setItemInMainHand(item); break;
            default: throw new IllegalArgumentException("unknown slot " + slot);
        }
    }

    ItemStack mainHandOrNull() {
        ItemStack i = inventory.getItemInMainHand();
        return i.getType() == Material.AIR ? null : i;
    }

    @Override public String toString() { return "StandInPlayer{" + name + "}"; }
}
