// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityDamageByEntityEvent) for running AlphaAC without a Minecraft server.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** Handlers of EntityDamageEvent do not receive this event: handlers are chosen by exact event class. */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) {
        super(damagee, cause, damage);
        this.damager = damager;
    }

    public Entity getDamager() { return damager; }
}
