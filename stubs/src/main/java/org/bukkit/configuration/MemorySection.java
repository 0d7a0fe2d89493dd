// Stand-in for the Bukkit API (org.bukkit.configuration.MemorySection): a ConfigurationSection kept in memory.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final String name;

    protected MemorySection(String name) { this.name = name; }

    @Override public String getName() { return name; }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof MemorySection s) {
                for (String k : s.getKeys(true)) keys.add(e.getKey() + "." + k);
            }
        }
        return keys;
    }

    @Override public boolean contains(String path) { return get(path) != null; }

    @Override public Object get(String path) { return get(path, null); }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection s = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(s.map.get(parts[i]) instanceof MemorySection next)) return def;
            s = next;
        }
        Object v = s.map.get(parts[parts.length - 1]);
        return v == null ? def : v;
    }

    @Override
    public void set(String path, Object value) {
        // A Map value becomes a child section here, with its entries set one by one; Bukkit's set
        // stores a map as given and turns maps into sections only in createSection or on load.
        int dot = path.lastIndexOf('.');
        MemorySection s = dot < 0 ? this : (MemorySection) createSection(path.substring(0, dot), false);
        String key = path.substring(dot + 1);
        if (value == null) s.map.remove(key);
        else if (value instanceof Map<?, ?> m) {
            MemorySection child = new MemorySection(key);
            for (Map.Entry<?, ?> e : m.entrySet()) child.set(String.valueOf(e.getKey()), e.getValue());
            s.map.put(key, child);
        } else s.map.put(key, value);
    }

    @Override public ConfigurationSection createSection(String path) { return createSection(path, true); }

    private ConfigurationSection createSection(String path, boolean fresh) {
        MemorySection s = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            Object v = s.map.get(parts[i]);
            if (!(v instanceof MemorySection) || (fresh && i == parts.length - 1)) {
                v = new MemorySection(parts[i]);
                s.map.put(parts[i], v);
            }
            s = (MemorySection) v;
        }
        return s;
    }

    @Override public String getString(String path) { return getString(path, null); }

    @Override
    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof MemorySection ? def : v.toString();
    }

    @Override public int getInt(String path) { return getInt(path, 0); }
    @Override public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    @Override public long getLong(String path) { return getLong(path, 0); }
    @Override public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    @Override public double getDouble(String path) { return getDouble(path, 0); }
    @Override public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
    @Override public boolean getBoolean(String path) { return getBoolean(path, false); }
    @Override public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        // Any non-null element that is not a map becomes its toString() here, so a nested list
        // gives one string; Bukkit keeps only strings and primitive wrappers.
        if (get(path) instanceof List<?> l) for (Object o : l) if (o != null && !(o instanceof Map)) out.add(o.toString());
        return out;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) {
            for (Object o : l) {
                if (o instanceof Number n) out.add(n.intValue());
                else if (o != null) try { out.add(Integer.parseInt(o.toString().trim())); } catch (NumberFormatException ignored) {}
            }
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) for (Object o : l) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }

    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    /** The section as plain maps and lists, the shape the YAML writer takes. */
    protected Map<String, Object> toPlain() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue() instanceof MemorySection s ? s.toPlain() : e.getValue());
        }
        return out;
    }
}
