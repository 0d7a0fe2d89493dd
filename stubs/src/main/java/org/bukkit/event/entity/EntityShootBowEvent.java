// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityShootBowEvent).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

/**
 * No bow, hand or setProjectile, unlike Bukkit.
 */
public class EntityShootBowEvent extends EntityEvent {
    private final Entity projectile;
    private final float force;

    public EntityShootBowEvent(LivingEntity shooter, Entity projectile, float force) { super(shooter); this.projectile = projectile; this.force = force; }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public Entity getProjectile() { return projectile; }
    public float getForce() { return force; }
}
