// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityBreedEvent).
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

/**
 * No parents, item or experience, unlike Bukkit.
 */
public class EntityBreedEvent extends EntityEvent {
    private final LivingEntity breeder;

    public EntityBreedEvent(LivingEntity child, LivingEntity breeder) { super(child); this.breeder = breeder; }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public LivingEntity getBreeder() { return breeder; }
}
