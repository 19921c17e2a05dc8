// Stand-in for the Bukkit API (org.bukkit.entity.LivingEntity) for running AlphaAC without a Minecraft server.
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.Location;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends Entity {
    Location getEyeLocation();
    boolean hasPotionEffect(PotionEffectType type);
    PotionEffect getPotionEffect(PotionEffectType type);
    Collection<PotionEffect> getActivePotionEffects();
    boolean addPotionEffect(PotionEffect effect);
    boolean isGliding();
    boolean isSwimming();
    boolean isRiptiding();
    boolean isClimbing();
}
