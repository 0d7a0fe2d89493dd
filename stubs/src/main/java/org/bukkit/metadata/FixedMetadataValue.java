// Stand-in for the Bukkit API (org.bukkit.metadata.FixedMetadataValue): a metadata value that never changes.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final Plugin owner;
    private final Object value;

    public FixedMetadataValue(Plugin owner, Object value) { this.owner = owner; this.value = value; }

    @Override public Object value() { return value; }
    @Override public String asString() { return value == null ? "" : value.toString(); }
    @Override public boolean asBoolean() { return value instanceof Boolean b ? b : Boolean.parseBoolean(asString()); }
    /**
     * Text that is not a number throws NumberFormatException here, where Bukkit returns 0.
     */
    @Override public int asInt() { return value instanceof Number n ? n.intValue() : Integer.parseInt(asString()); }
    @Override public Plugin getOwningPlugin() { return owner; }
}
