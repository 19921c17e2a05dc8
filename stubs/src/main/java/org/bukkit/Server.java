// Stand-in for the Bukkit API (org.bukkit.Server) for running AlphaAC without a Minecraft server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only a small subset of the methods of Bukkit's Server interface; the rest of the Bukkit
 * interface is absent here.
 */
public interface Server {
    String getName();
    String getVersion();
    boolean getOnlineMode();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(String name);
    Player getPlayer(UUID id);
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    boolean dispatchCommand(CommandSender sender, String commandLine);
    ConsoleCommandSender getConsoleSender();
    Inventory createInventory(InventoryHolder owner, int size, String title);
}
