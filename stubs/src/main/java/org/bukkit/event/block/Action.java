// Stand-in for the Bukkit API (org.bukkit.event.block.Action) for running AlphaAC without a Minecraft server.
package org.bukkit.event.block;

public enum Action { LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, LEFT_CLICK_AIR, RIGHT_CLICK_AIR }
