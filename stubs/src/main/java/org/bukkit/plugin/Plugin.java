// Stand-in for the Bukkit API (org.bukkit.plugin.Plugin) for running AlphaAC without a Minecraft server.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    String getName();
    File getDataFolder();
    PluginDescriptionFile getDescription();
    Logger getLogger();
    boolean isEnabled();
}
