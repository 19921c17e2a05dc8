// Stand-in for the Bukkit API (org.bukkit.Sound) for running AlphaAC without a Minecraft server.
package org.bukkit;

public enum Sound { ENTITY_LIGHTNING_BOLT_THUNDER, ENTITY_PLAYER_LEVELUP, BLOCK_NOTE_BLOCK_PLING }
