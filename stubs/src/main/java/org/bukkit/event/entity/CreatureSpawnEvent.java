// Stand-in for the Bukkit API (org.bukkit.event.entity.CreatureSpawnEvent).
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;

public class CreatureSpawnEvent extends EntityEvent {
    /**
     * Holds three reasons only; Bukkit's SpawnReason has many more.
     */
    public enum SpawnReason { NATURAL, CUSTOM, COMMAND }

    private final SpawnReason reason;

    public CreatureSpawnEvent(LivingEntity entity, SpawnReason reason) { super(entity); this.reason = reason; }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public SpawnReason getSpawnReason() { return reason; }
    public Location getLocation() { return entity.getLocation(); }
}
