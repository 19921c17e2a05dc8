// Stand-in for the Bukkit API (org.bukkit.command.ConsoleCommandSender) for running AlphaAC without a Minecraft server.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender { }
