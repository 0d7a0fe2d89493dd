// Stand-in for the Bukkit API (org.bukkit.WorldBorder).
package org.bukkit;

public interface WorldBorder {
    void setCenter(double x, double z);
    void setCenter(Location location);
    Location getCenter();
    void setSize(double size);
    double getSize();
    void setWarningDistance(int distance);
    void setDamageBuffer(double blocks);
    void setDamageAmount(double damage);
    boolean isInside(Location location);
}
