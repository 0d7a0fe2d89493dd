// Stand-in for the Bukkit API (org.bukkit.plugin.PluginDescriptionFile): what plugin.yml declares.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final Map<String, Object> yml;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream in) {
        Object o = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        // Bukkit throws its checked InvalidDescriptionException here instead.
        if (!(o instanceof Map)) throw new IllegalArgumentException("plugin.yml is not a map");
        yml = (Map<String, Object>) o;
        // Only presence is checked here; Bukkit also rejects a name with characters other than
        // letters, digits, space, underscore, dot and hyphen.
        for (String k : List.of("name", "main", "version")) {
            if (yml.get(k) == null) throw new IllegalArgumentException(k + " is not defined in plugin.yml");
        }
    }

    public String getName() { return String.valueOf(yml.get("name")); }
    public String getMain() { return String.valueOf(yml.get("main")); }
    public String getVersion() { return String.valueOf(yml.get("version")); }
    public String getAPIVersion() { Object v = yml.get("api-version"); return v == null ? null : v.toString(); }

    @SuppressWarnings("unchecked")
    public List<String> getSoftDepend() { Object v = yml.get("softdepend"); return v instanceof List ? (List<String>) v : List.of(); }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> section(String key) {
        Object v = yml.get(key);
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (v instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) {
                out.put(String.valueOf(e.getKey()), e.getValue() instanceof Map ? (Map<String, Object>) e.getValue() : Map.of());
            }
        }
        return out;
    }

    /** Each command with its properties (aliases, usage, description). */
    public Map<String, Map<String, Object>> getCommands() { return section("commands"); }

    /** Each permission node with its properties (default, description). */
    public Map<String, Map<String, Object>> getPermissions() { return section("permissions"); }
}
