// Stand-in server part: a command from plugin.yml for running AlphaAC without a Minecraft server.
package com.alpha.alphaac.standin;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

final class StandInCommand extends PluginCommand {
    final List<String> aliases = new ArrayList<>();
    String permission, permissionMessage, usage;

    StandInCommand(String name, Plugin owner) { super(name, owner); }
}
