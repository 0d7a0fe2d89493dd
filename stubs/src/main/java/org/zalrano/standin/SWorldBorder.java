// Part of the stand-in server: a square world border.
package org.zalrano.standin;

import org.bukkit.Location;
import org.bukkit.WorldBorder;

public class SWorldBorder implements WorldBorder {
    private double cx, cz, size = 6.0E7;

    @Override public void setCenter(double x, double z) { cx = x; cz = z; }
    @Override public void setCenter(Location l) { setCenter(l.getX(), l.getZ()); }
    /**
     * The centre has no world here, and the warning and damage setters ignore their values,
     * whereas Bukkit keeps both.
     */
    @Override public Location getCenter() { return new Location(null, cx, 0, cz); }
    @Override public void setSize(double size) { this.size = size; }
    @Override public double getSize() { return size; }
    @Override public void setWarningDistance(int distance) {}
    @Override public void setDamageBuffer(double blocks) {}
    @Override public void setDamageAmount(double damage) {}

    @Override
    public boolean isInside(Location l) {
        return Math.abs(l.getX() - cx) <= size / 2 && Math.abs(l.getZ() - cz) <= size / 2;
    }

    @Override
    public String toString() { return "center " + (int) cx + "," + (int) cz + " size " + (int) size; }
}
