// Stand-in for the Bukkit API (org.bukkit.attribute.AttributeModifier).
package org.bukkit.attribute;

import java.util.UUID;

public class AttributeModifier {
    /**
     * Fewer operations than Bukkit, which also has MULTIPLY_SCALAR_1.
     */
    public enum Operation { ADD_NUMBER, ADD_SCALAR }

    private final UUID id;
    private final String name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID id, String name, double amount, Operation operation) {
        this.id = id; this.name = name; this.amount = amount; this.operation = operation;
    }

    public UUID getUniqueId() { return id; }
    public String getName() { return name; }
    public double getAmount() { return amount; }
    public Operation getOperation() { return operation; }
}
