// Stand-in for the Bukkit API (org.bukkit.persistence.PersistentDataContainer): typed values kept on an entity or item.
package org.bukkit.persistence;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer implements Serializable {
    private final Map<String, Object> values = new HashMap<>();

    public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) { values.put(key.toString(), value); }

    public <T> T get(NamespacedKey key, PersistentDataType<T> type) {
        Object v = values.get(key.toString());
        // A value of another type gives null here, where Bukkit throws IllegalArgumentException.
        return type.getType().isInstance(v) ? type.getType().cast(v) : null;
    }

    public boolean has(NamespacedKey key) { return values.containsKey(key.toString()); }

    public void remove(NamespacedKey key) { values.remove(key.toString()); }
}
