// Stand-in for the Bukkit API (org.bukkit.event.entity.ProjectileLaunchEvent).
package org.bukkit.event.entity;

import org.bukkit.entity.Projectile;

public class ProjectileLaunchEvent extends EntityEvent {
    public ProjectileLaunchEvent(Projectile projectile) { super(projectile); }

    @Override public Projectile getEntity() { return (Projectile) entity; }
}
