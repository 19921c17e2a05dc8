// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityDamageEvent) for running AlphaAC without a Minecraft server.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityDamageEvent implements Cancellable {
    /**
     * Only two causes, unlike Bukkit's much longer list.
     */
    public enum DamageCause { ENTITY_ATTACK, FALL }

    private final Entity entity;
    private final DamageCause cause;
    /**
     * No setter, unlike Bukkit's setDamage.
     */
    private final double damage;
    private boolean cancelled;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        this.entity = damagee; this.cause = cause; this.damage = damage;
    }

    public Entity getEntity() { return entity; }
    public DamageCause getCause() { return cause; }
    public double getDamage() { return damage; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
