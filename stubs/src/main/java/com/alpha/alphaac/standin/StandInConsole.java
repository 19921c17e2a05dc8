// Stand-in server part: the console as a command sender for running AlphaAC without a Minecraft server.
package com.alpha.alphaac.standin;

import org.bukkit.command.ConsoleCommandSender;

final class StandInConsole implements ConsoleCommandSender {
    private final StandInServer server;

    StandInConsole(StandInServer server) { this.server = server; }

    @Override public void sendMessage(String message) {
        for (String line : String.valueOf(message).split("\n")) server.print("[to CONSOLE] " + line);
    }

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean isOp() { return true; }
    @Override public boolean hasPermission(String name) { return true; }
}
