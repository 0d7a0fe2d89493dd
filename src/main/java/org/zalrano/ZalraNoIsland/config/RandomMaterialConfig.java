/*
 * Loads per-dimension weighted pools of materials, each with a min/max count, from
 * RandoMmaterial.yml, and picks one entry for a given world environment. reload loads the file, or
 * an empty configuration on failure, and parse then reads the enable flag and trigger block and
 * rebuilds the overworld, nether and end pools. fullRandom comes from the settings config and is
 * read before the pools are built, because loadPool fills a pool left empty with every item
 * material at weight 1.
 */
package org.zalrano.ZalraNoIsland.config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.nms.CompatMaterial;

public class RandomMaterialConfig {
    private final ZalraNoIsland plugin;
    private FileConfiguration cfg;

    /**
     * One pool candidate; after loadPool its max is never below its min.
     */
    public static class Entry {
        public Material material;
        public int min;
        public int max;
        public double weight;
    }

    private final Map<String, List<Entry>> dimensionPools = new HashMap<>();
    private Material triggerBlock = Material.STONE;
    private boolean enabled = true;
    private boolean fullRandom = true;

    public RandomMaterialConfig(ZalraNoIsland plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        try {
            File file = new File(plugin.getDataFolder(), "RandoMmaterial.yml");
            if (!file.exists()) plugin.saveResource("RandoMmaterial.yml", false);
            cfg = YamlConfiguration.loadConfiguration(file);
        } catch (Throwable t) {
            cfg = new YamlConfiguration();
        }
        parse();
    }

    private void parse() {
        enabled = cfg.getBoolean("enabled", true);
        String trig = cfg.getString("trigger-block", "STONE");
        Material m = CompatMaterial.parse(trig.toUpperCase());
        // A trigger name that does not parse falls back to STONE.
        triggerBlock = m != null ? m : Material.STONE;
        try {
            // If the settings config cannot be reached yet, full random is assumed.
            fullRandom = plugin.getPluginRegister().getSettingsConfig().isCobbleGenFullRandom();
        } catch (Throwable ignored) {
            fullRandom = true; // 配置未加载时，默认全随机
        }
        dimensionPools.clear();
        // read each dimension section directly under root
        loadPool("overworld");
        loadPool("nether");
        loadPool("end");
    }

    private void loadPool(String key) {
        List<Entry> list = new ArrayList<>();
        ConfigurationSection sec = cfg.getConfigurationSection(key);
        if (sec != null) {
            // Each key under a dimension is a material name; names that do not parse are skipped.
            for (String mk : sec.getKeys(false)) {
                try {
                    Material mat = CompatMaterial.parse(mk.toUpperCase());
                    if (mat == null) continue;
                    Entry e = new Entry();
                    e.material = mat;
                    e.min = sec.getInt(mk + ".min", 1);
                    // max is raised to min when lower: min 3 with max 1 stores 3 and 3.
                    e.max = Math.max(e.min, sec.getInt(mk + ".max", e.min));
                    e.weight = sec.getDouble(mk + ".weight", 1.0);
                    list.add(e);
                } catch (Throwable ignored) {}
            }
        }
        // 若池为空且启用全随机，则把所有可物品化的材料作为权重1的候选（随便掉垃圾/全随机）
        if (list.isEmpty() && fullRandom) {
            // Reached only when no entry loaded, so configured pools are never mixed with the full
            // list.
            for (Material mat : Material.values()) {
                if (!mat.isItem()) continue;
                Entry e = new Entry();
                e.material = mat; e.min = 1; e.max = 1; e.weight = 1.0;
                list.add(e);
            }
        }
        dimensionPools.put(key, list);
    }

    public boolean isEnabled() { return enabled; }
    public Material getTriggerBlock() { return triggerBlock; }
    public boolean isFullRandom() { return fullRandom; }

    public Entry pick(World.Environment env, Random rng) {
        // Any environment other than nether and end, including custom ones, uses the overworld
        // pool.
        String key = switch (env) {
            case NETHER -> "nether";
            case THE_END -> "end";
            default -> "overworld";
        };
        List<Entry> list = dimensionPools.get(key);
        if (list == null || list.isEmpty()) return null;
        double total = 0;
        for (Entry e : list) total += Math.max(0, e.weight);
        if (total <= 0) return null;
        // Weights 3 and 1 give a total of 4; r = 3.5 passes the first entry at 3 and returns the
        // second at 4.
        double r = rng.nextDouble() * total;
        double acc = 0;
        for (Entry e : list) {
            acc += Math.max(0, e.weight);
            if (r <= acc) return e;
        }
        // Covers rounding leaving r above the final cumulative sum.
        return list.get(list.size() - 1);
    }
}
