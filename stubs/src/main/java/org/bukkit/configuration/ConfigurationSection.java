// Stand-in for the Bukkit API (org.bukkit.configuration.ConfigurationSection) for running AlphaAC without a Minecraft server.
package org.bukkit.configuration;

import java.util.Set;

/** A map of dotted paths to values; getters fall back to the defaults when a path is not set. */
public interface ConfigurationSection {
    /** Keys of this section; deep lists every nested path too. */
    Set<String> getKeys(boolean deep);
    boolean contains(String path);
    boolean isSet(String path);
    Object get(String path);
    void set(String path, Object value);
    String getString(String path);
    String getString(String path, String def);
    boolean getBoolean(String path);
    boolean getBoolean(String path, boolean def);
    boolean isBoolean(String path);
    int getInt(String path, int def);
    double getDouble(String path);
    ConfigurationSection getConfigurationSection(String path);
}
