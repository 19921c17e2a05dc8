// Stand-in for the Bukkit API (org.bukkit.event.Listener) for running AlphaAC without a Minecraft server.
package org.bukkit.event;

/** Marks a class whose @EventHandler methods the plugin manager registers. */
public interface Listener { }
