// Stand-in for the Bukkit API (org.bukkit.entity.Mob): a living entity that can target another.
package org.bukkit.entity;

public interface Mob extends LivingEntity {
    void setTarget(LivingEntity target);
    LivingEntity getTarget();
}
