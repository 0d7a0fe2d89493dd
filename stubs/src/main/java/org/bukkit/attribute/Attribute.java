// Stand-in for the Bukkit API (org.bukkit.attribute.Attribute).
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_MAX_HEALTH(20.0), GENERIC_ATTACK_DAMAGE(1.0), GENERIC_MOVEMENT_SPEED(0.1), GENERIC_KNOCKBACK_RESISTANCE(0.0), GENERIC_ARMOR(0.0);

    private final double defaultValue;

    Attribute(double defaultValue) { this.defaultValue = defaultValue; }

    /**
     * Bukkit's Attribute has no such method.
     */
    public double getDefaultValue() { return defaultValue; }
}
