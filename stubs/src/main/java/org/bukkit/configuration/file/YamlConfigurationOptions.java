// Stand-in for the Bukkit API (org.bukkit.configuration.file.YamlConfigurationOptions) for running AlphaAC without a Minecraft server.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions extends FileConfigurationOptions {
    YamlConfigurationOptions() { }

    @Override public YamlConfigurationOptions copyDefaults(boolean value) { super.copyDefaults(value); return this; }
    @Override public YamlConfigurationOptions header(String value) { super.header(value); return this; }
}
