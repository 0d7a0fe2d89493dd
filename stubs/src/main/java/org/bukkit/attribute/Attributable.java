// Stand-in for the Bukkit API (org.bukkit.attribute.Attributable).
package org.bukkit.attribute;

public interface Attributable {
    AttributeInstance getAttribute(Attribute attribute);
}
