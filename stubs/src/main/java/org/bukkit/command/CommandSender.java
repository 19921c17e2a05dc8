// Stand-in for the Bukkit API (org.bukkit.command.CommandSender) for running AlphaAC without a Minecraft server.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    String getName();
    boolean isOp();
    boolean hasPermission(String name);
}
