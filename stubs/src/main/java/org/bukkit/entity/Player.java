// Stand-in for the Bukkit API (org.bukkit.entity.Player) for running AlphaAC without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public interface Player extends HumanEntity, CommandSender {
    String getClientBrandName();
    boolean isOnline();
    int getPing();
    float getWalkSpeed();
    boolean getAllowFlight();
    void setAllowFlight(boolean flight);
    boolean isFlying();
    void setFlying(boolean value);
    boolean isSneaking();
    boolean isSprinting();
    void playSound(Location location, Sound sound, float volume, float pitch);
    void hidePlayer(Plugin plugin, Player player);
    void showPlayer(Plugin plugin, Player player);
    boolean canSee(Player player);
    void kickPlayer(String message);
}
