// Stand-in for the Bukkit API (org.bukkit.configuration.file.FileConfigurationOptions) for running AlphaAC without a Minecraft server.
package org.bukkit.configuration.file;

public class FileConfigurationOptions {
    private boolean copyDefaults;
    private String header;

    protected FileConfigurationOptions() { }

    boolean copyDefaults() { return copyDefaults; }
    public FileConfigurationOptions copyDefaults(boolean value) { copyDefaults = value; return this; }
    String header() { return header; }
    public FileConfigurationOptions header(String value) { header = value; return this; }
}
