// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityDamageEvent).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageEvent extends EntityEvent {
    public enum DamageCause { ENTITY_ATTACK, PROJECTILE, FALL, FIRE, FIRE_TICK, LAVA, VOID, BLOCK_EXPLOSION, ENTITY_EXPLOSION, DROWNING, SUFFOCATION, MAGIC, WITHER, CUSTOM }

    private final DamageCause cause;
    private double damage;

    public EntityDamageEvent(Entity entity, DamageCause cause, double damage) { super(entity); this.cause = cause; this.damage = damage; }

    public DamageCause getCause() { return cause; }
    public double getDamage() { return damage; }
    public void setDamage(double damage) { this.damage = damage; }
    /**
     * Returns the raw damage here, while Bukkit subtracts armor and other modifiers.
     */
    public double getFinalDamage() { return damage; }
}
