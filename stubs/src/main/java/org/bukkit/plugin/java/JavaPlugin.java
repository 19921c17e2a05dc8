// Stand-in for the Bukkit API (org.bukkit.plugin.java.JavaPlugin) for running AlphaAC without a Minecraft server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * The base class of a plug-in's main class. The stand-in server fills in the server, description,
 * data folder, logger and commands (see init) before onEnable.
 */
public abstract class JavaPlugin implements Plugin {
    private static final Map<Class<?>, JavaPlugin> LOADED = new ConcurrentHashMap<>();

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder, configFile;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private boolean enabled;
    private FileConfiguration config;

    // Called by the stand-in server by reflection, as a real server's plug-in loader would.
    @SuppressWarnings("unused")
    private void init(Server server, PluginDescriptionFile description, File dataFolder, Logger logger,
                      Map<String, PluginCommand> commands) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
        this.logger = logger;
        this.commands = commands;
        LOADED.put(getClass(), this);
    }

    public void onEnable() { }
    public void onDisable() { }

    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final Logger getLogger() { return logger; }
    public final Server getServer() { return server; }
    @Override public final String getName() { return description.getName(); }
    /**
     * No method of this class sets enabled to true; in Bukkit the loader sets it before calling
     * onEnable.
     */
    @Override public final boolean isEnabled() { return enabled; }

    public PluginCommand getCommand(String name) {
        return commands == null ? null : commands.get(name.toLowerCase(java.util.Locale.ROOT));
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml from the data folder again, with the jar's config.yml as defaults. */
    public void reloadConfig() {
        YamlConfiguration fresh = YamlConfiguration.loadConfiguration(configFile);
        InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml");
        if (in != null) {
            YamlConfiguration defs = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String key : defs.getKeys(true)) {
                Object v = defs.get(key);
                if (!(v instanceof ConfigurationSection)) fresh.addDefault(key, v);
            }
        }
        config = fresh;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    /** Copies the jar's config.yml into the data folder unless a file is already there. */
    public void saveDefaultConfig() {
        if (configFile.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (in == null) throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, configFile.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml to " + configFile, e);
        }
    }

    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        JavaPlugin p = LOADED.get(clazz);
        // Throws IllegalStateException for any class that init did not register, while Bukkit
        // throws IllegalArgumentException for a class not loaded by a plug-in class loader.
        if (p == null) throw new IllegalStateException(clazz.getName() + " is not a loaded plug-in");
        return clazz.cast(p);
    }

    @Override public String toString() { return description == null ? getClass().getName() : description.getName() + " v" + description.getVersion(); }
}
