// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityPotionEffectEvent).
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.potion.PotionEffect;

/**
 * No Cause, unlike Bukkit's event, which also reports why the effect changed.
 */
public class EntityPotionEffectEvent extends EntityEvent {
    public enum Action { ADDED, CHANGED, CLEARED, REMOVED }

    private final PotionEffect oldEffect, newEffect;
    private final Action action;

    public EntityPotionEffectEvent(LivingEntity entity, PotionEffect oldEffect, PotionEffect newEffect, Action action) {
        super(entity); this.oldEffect = oldEffect; this.newEffect = newEffect; this.action = action;
    }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public PotionEffect getOldEffect() { return oldEffect; }
    public PotionEffect getNewEffect() { return newEffect; }
    public Action getAction() { return action; }
}
