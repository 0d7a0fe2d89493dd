// Stand-in for the Bukkit API (org.bukkit.entity.Creature).
package org.bukkit.entity;

public interface Creature extends Mob {
}
