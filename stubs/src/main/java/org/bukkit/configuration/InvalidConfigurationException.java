// Stand-in for the Bukkit API (org.bukkit.configuration.InvalidConfigurationException) for running AlphaAC without a Minecraft server.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message, Throwable cause) { super(message, cause); }
}
