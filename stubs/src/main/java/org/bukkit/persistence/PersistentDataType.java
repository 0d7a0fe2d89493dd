// Stand-in for the Bukkit API (org.bukkit.persistence.PersistentDataType).
package org.bukkit.persistence;

public final class PersistentDataType<T> {
    /**
     * Bukkit has many more types than these two.
     */
    public static final PersistentDataType<Integer> INTEGER = new PersistentDataType<>(Integer.class);
    public static final PersistentDataType<String> STRING = new PersistentDataType<>(String.class);

    private final Class<T> type;

    private PersistentDataType(Class<T> type) { this.type = type; }

    public Class<T> getType() { return type; }
}
