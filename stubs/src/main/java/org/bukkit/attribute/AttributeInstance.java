// Stand-in for the Bukkit API (org.bukkit.attribute.AttributeInstance): a base value and its modifiers.
package org.bukkit.attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AttributeInstance {
    private final Attribute attribute;
    private double base;
    private final List<AttributeModifier> modifiers = new ArrayList<>();

    public AttributeInstance(Attribute attribute) { this.attribute = attribute; this.base = attribute.getDefaultValue(); }

    public Attribute getAttribute() { return attribute; }
    public double getBaseValue() { return base; }
    public void setBaseValue(double value) { base = value; }
    public double getDefaultValue() { return attribute.getDefaultValue(); }
    public Collection<AttributeModifier> getModifiers() { return List.copyOf(modifiers); }

    public void addModifier(AttributeModifier m) {
        for (AttributeModifier o : modifiers) {
            if (o.getUniqueId().equals(m.getUniqueId())) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        modifiers.add(m);
    }

    public void removeModifier(AttributeModifier m) { modifiers.removeIf(o -> o.getUniqueId().equals(m.getUniqueId())); }

    /**
     * Sums ADD_NUMBER amounts, then scales by one plus the ADD_SCALAR sum (base 20, +4 and 0.5
     * give 36); there is no range clamp, unlike the server.
     */
    public double getValue() {
        double v = base;
        for (AttributeModifier m : modifiers) if (m.getOperation() == AttributeModifier.Operation.ADD_NUMBER) v += m.getAmount();
        double scalar = 1;
        for (AttributeModifier m : modifiers) if (m.getOperation() == AttributeModifier.Operation.ADD_SCALAR) scalar += m.getAmount();
        return v * scalar;
    }
}
