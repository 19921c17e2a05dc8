// Stand-in for the Bukkit API (org.bukkit.command.TabCompleter) for running AlphaAC without a Minecraft server.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
