// Stand-in for the Bukkit API (org.bukkit.plugin.PluginManager) for running AlphaAC without a Minecraft server.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers every @EventHandler method of the listener; each handles exactly its parameter's event class. */
    void registerEvents(Listener listener, Plugin plugin);
    /** True only for a loaded plug-in of that name that is enabled. */
    boolean isPluginEnabled(String name);
}
