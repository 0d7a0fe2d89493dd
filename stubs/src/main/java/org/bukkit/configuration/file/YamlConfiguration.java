// Stand-in for the Bukkit API (org.bukkit.configuration.file.YamlConfiguration): YAML read and written by snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // SafeConstructor leaves a map with a == key as a plain map; Bukkit's constructor turns it
        // into a ConfigurationSerializable object.
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(dump), dump);
    }

    @Override
    public String saveToString() { return map.isEmpty() ? "" : yaml().dump(toPlain()); }

    @Override
    public void loadFromString(String contents) throws IOException {
        Object root;
        try {
            root = yaml().load(contents);
        } catch (YAMLException e) {
            // Bukkit reports this as InvalidConfigurationException instead.
            throw new IOException("Invalid YAML: " + e.getMessage(), e);
        }
        map.clear();
        if (root instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) set(String.valueOf(e.getKey()), e.getValue());
        } else if (root != null) {
            throw new IOException("Top level is not a Map.");
        }
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(file);
        } catch (IOException e) {
            if (file.exists()) System.err.println("Cannot load " + file + ": " + e.getMessage());
        }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            for (int n; (n = reader.read(buf)) > 0; ) sb.append(buf, 0, n);
            c.loadFromString(sb.toString());
        } catch (IOException e) {
            System.err.println("Cannot load configuration from stream: " + e.getMessage());
        }
        return c;
    }
}
