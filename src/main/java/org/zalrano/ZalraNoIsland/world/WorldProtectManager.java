/*
 * Keeps the set of world names where building is blocked, stored in world-protect.yml in the
 * plugin data folder under the key no_build_worlds. Names are trimmed and lower-cased with
 * Locale.ROOT on load, on lookup and on toggle, so " World " and "world" are the same entry.
 * reload rebuilds the set from the file, and toggle flips one world and saves at once.
 */
package org.zalrano.ZalraNoIsland.world;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;

public class WorldProtectManager {
    private final ZalraNoIsland plugin;
    private final File file;
    private FileConfiguration cfg;
    private final Set<String> noBuildWorlds = new HashSet<>();

    public WorldProtectManager(ZalraNoIsland plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "world-protect.yml");
        reload();
    }

    public void reload() {
        try {
            // An IOException while creating the file is swallowed, and loading goes ahead either
            // way.
            if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
            if (!file.exists()) file.createNewFile();
        } catch (IOException ignored) {}
        cfg = YamlConfiguration.loadConfiguration(file);
        // The set is cleared before refilling, so a world removed from the file by hand stops
        // being protected after reload.
        noBuildWorlds.clear();
        List<String> list = cfg.getStringList("no_build_worlds");
        if (list != null) {
            for (String w : list) {
                if (w != null && !w.isEmpty()) noBuildWorlds.add(normalize(w));
            }
        }
    }

    public void save() {
        // The list is copied from a HashSet, so the order of names in the saved file can change
        // between saves.
        cfg.set("no_build_worlds", java.util.List.copyOf(noBuildWorlds));
        try { cfg.save(file); } catch (IOException ignored) {}
    }

    public boolean isProtected(String worldName) {
        if (worldName == null) return false;
        return noBuildWorlds.contains(normalize(worldName));
    }

    /**
     * Returns the new state. For example, toggle("Nether") on an empty set adds "nether" and
     * returns true, and calling it again removes it and returns false.
     */
    public boolean toggle(String worldName) {
        if (worldName == null || worldName.isEmpty()) return false;
        String key = normalize(worldName);
        if (noBuildWorlds.contains(key)) {
            noBuildWorlds.remove(key);
            save();
            return false;
        } else {
            noBuildWorlds.add(key);
            save();
            return true;
        }
    }

    private String normalize(String name) {
        return name == null ? null : name.trim().toLowerCase(Locale.ROOT);
    }
}
