// Stand-in for the Bukkit API (org.bukkit.entity.Arrow).
package org.bukkit.entity;

public interface Arrow extends Projectile {
    double getDamage();
    void setDamage(double damage);
    int getPierceLevel();
    void setPierceLevel(int level);
}
