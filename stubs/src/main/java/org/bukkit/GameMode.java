// Stand-in for the Bukkit API (org.bukkit.GameMode) for running AlphaAC without a Minecraft server.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
