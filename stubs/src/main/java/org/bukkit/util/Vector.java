// Stand-in for the Bukkit API (org.bukkit.util.Vector): a mutable 3D vector.
package org.bukkit.util;

/**
 * No equals or hashCode here, so vectors compare by identity, unlike Bukkit's.
 */
public class Vector implements Cloneable {
    private double x, y, z;

    public Vector() {}

    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public Vector(int x, int y, int z) { this((double) x, y, z); }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vector setX(double x) { this.x = x; return this; }
    public Vector setY(double y) { this.y = y; return this; }
    public Vector setZ(double z) { this.z = z; return this; }
    public Vector add(Vector v) { x += v.x; y += v.y; z += v.z; return this; }
    public Vector subtract(Vector v) { x -= v.x; y -= v.y; z -= v.z; return this; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public Vector multiply(int m) { return multiply((double) m); }
    public double length() { return Math.sqrt(lengthSquared()); }
    public double lengthSquared() { return x * x + y * y + z * z; }
    public double distance(Vector v) { return Math.sqrt(distanceSquared(v)); }
    public double distanceSquared(Vector v) { double dx = x - v.x, dy = y - v.y, dz = z - v.z; return dx * dx + dy * dy + dz * dz; }

    public Vector normalize() {
        double l = length();
        // A zero vector stays zero here; Bukkit divides by its zero length and gets NaN.
        if (l > 0) { x /= l; y /= l; z /= l; }
        return this;
    }

    public org.bukkit.Location toLocation(org.bukkit.World world) { return new org.bukkit.Location(world, x, y, z); }

    @Override
    public Vector clone() {
        try { return (Vector) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    @Override
    public String toString() { return x + "," + y + "," + z; }
}
