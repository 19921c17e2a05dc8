// Stand-in for the Bukkit API (org.bukkit.command.PluginCommand) for running AlphaAC without a Minecraft server.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** A command from plugin.yml; the server runs it through its executor and tab completer. */
public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    protected PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public CommandExecutor getExecutor() { return executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    public TabCompleter getTabCompleter() { return completer; }
}
