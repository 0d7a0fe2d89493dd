// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityEvent).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Bukkit's EntityEvent is not Cancellable, but this one is, so every entity event here gets a
 * flag.
 */
public abstract class EntityEvent extends Event implements Cancellable {
    protected Entity entity;
    private boolean cancelled;

    protected EntityEvent(Entity entity) { this.entity = entity; }

    public Entity getEntity() { return entity; }
    public EntityType getEntityType() { return entity.getType(); }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
