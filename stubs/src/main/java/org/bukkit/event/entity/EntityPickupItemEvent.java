// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityPickupItemEvent).
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;

public class EntityPickupItemEvent extends EntityEvent {
    private final Item item;

    public EntityPickupItemEvent(LivingEntity entity, Item item) { super(entity); this.item = item; }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public Item getItem() { return item; }
}
