// Stand-in for the Bukkit API (org.bukkit.event.EventPriority) for running AlphaAC without a Minecraft server.
package org.bukkit.event;

/** Handlers run from LOWEST to MONITOR. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
