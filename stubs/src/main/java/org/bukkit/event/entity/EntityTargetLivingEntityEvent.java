// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityTargetLivingEntityEvent).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

/**
 * No TargetReason here, unlike Bukkit's event.
 */
public class EntityTargetLivingEntityEvent extends EntityEvent {
    private LivingEntity target;

    public EntityTargetLivingEntityEvent(Entity entity, LivingEntity target) { super(entity); this.target = target; }

    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }
}
