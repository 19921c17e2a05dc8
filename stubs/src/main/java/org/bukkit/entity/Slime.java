// Stand-in for the Bukkit API (org.bukkit.entity.Slime) for running AlphaAC without a Minecraft server.
package org.bukkit.entity;

public interface Slime extends LivingEntity {
    int getSize();
}
