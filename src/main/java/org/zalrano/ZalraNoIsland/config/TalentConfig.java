/*
 * Reads talents.yml into an in-memory tree of profession definitions, each holding its talent
 * nodes keyed by node name. reload copies the bundled default when the file is missing and loads
 * it, then parse rebuilds the professions map from scratch, so entries removed from the file
 * disappear. Node prices and island-level requirements are normalised into per-level lists.
 * Lookups through getProfession and getProfessions read the map that parse fills.
 */
package org.zalrano.ZalraNoIsland.config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;

/**
 * 专精天赋配置解析器（talents.yml）
 */
public class TalentConfig {
    private final ZalraNoIsland plugin;
    private FileConfiguration cfg;

    public static class NodeDef {
        public String key;
        public String name;
        public int maxLevel; // 档位数（>=1）
        /**
         * Filled in parse either from a list taken as written, which may hold fewer or more
         * entries than maxLevel, or by repeating one number maxLevel times; it stays empty when
         * the key is missing or holds another type.
         */
        public List<Integer> reqIslandLevel = new ArrayList<>();
        /**
         * Follows the same filling rules as reqIslandLevel.
         */
        public List<Double> pricePerLevel = new ArrayList<>();
        public String note;
    }

    public static class ProfessionDef {
        public String key;
        public String name;
        public List<String> desc = new ArrayList<>();
        public Map<String, NodeDef> nodes = new HashMap<>();
    }

    private final Map<String, ProfessionDef> professions = new HashMap<>();

    public TalentConfig(ZalraNoIsland plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        try {
            File file = new File(plugin.getDataFolder(), "talents.yml");
            if (!file.exists()) plugin.saveResource("talents.yml", false);
            cfg = YamlConfiguration.loadConfiguration(file);
        } catch (Throwable t) {
            // Any failure, including saveResource throwing when no bundled file exists, leaves an
            // empty configuration, so parse produces no professions and nothing propagates.
            cfg = new YamlConfiguration();
        }
        parse();
    }

    private void parse() {
        // Cleared first because the same map instance is refilled; a reference obtained from
        // getProfessions sees the new contents after a reload.
        professions.clear();
        ConfigurationSection sec = cfg.getConfigurationSection("professions");
        if (sec == null) return;
        for (String pKey : sec.getKeys(false)) {
            ConfigurationSection psec = sec.getConfigurationSection(pKey);
            if (psec == null) continue;
            ProfessionDef pd = new ProfessionDef();
            pd.key = pKey;
            pd.name = psec.getString("name", pKey);
            // getStringList gives an empty list when desc is missing.
            try { pd.desc = psec.getStringList("desc"); } catch (Throwable ignored) {}

            ConfigurationSection nodes = psec.getConfigurationSection("nodes");
            if (nodes != null) {
                for (String nKey : nodes.getKeys(false)) {
                    ConfigurationSection nsec = nodes.getConfigurationSection(nKey);
                    if (nsec == null) continue;
                    NodeDef nd = new NodeDef();
                    nd.key = nKey;
                    nd.name = nsec.getString("name", nKey);
                    nd.note = nsec.getString("note", null);
                    // A max_level that is absent or below 1 becomes 1; this value also sets how
                    // many times a single price or requirement is repeated below.
                    nd.maxLevel = Math.max(1, nsec.getInt("max_level", 1));

                    // price_per_level 可为 List 或 单数值（单数值则重复）
                    Object price = nsec.get("price_per_level");
                    if (price instanceof List) {
                        for (Object o : (List<?>) price) {
                            // Entries that do not parse as numbers are dropped silently, which
                            // shortens the list; for example, [100, abc, 300] becomes [100.0,
                            // 300.0].
                            try { nd.pricePerLevel.add(Double.parseDouble(o.toString())); } catch (Exception ignored) {}
                        }
                    } else if (price instanceof Number) {
                        double v = ((Number) price).doubleValue();
                        // Example: max_level 3 with price_per_level 500 gives [500.0, 500.0,
                        // 500.0].
                        for (int i = 0; i < nd.maxLevel; i++) nd.pricePerLevel.add(v);
                    }

                    // req_island_level 可为 List 或 单数值（单数值则重复）
                    Object req = nsec.get("req_island_level");
                    if (req instanceof List) {
                        for (Object o : (List<?>) req) {
                            try { nd.reqIslandLevel.add(Integer.parseInt(o.toString())); } catch (Exception ignored) {}
                        }
                    } else if (req instanceof Number) {
                        // intValue truncates a decimal, so 2.7 becomes 2.
                        int v = ((Number) req).intValue();
                        for (int i = 0; i < nd.maxLevel; i++) nd.reqIslandLevel.add(v);
                    }

                    pd.nodes.put(nKey, nd);
                }
            }
            professions.put(pKey, pd);
        }
    }

    public Map<String, ProfessionDef> getProfessions() { return professions; }
    public ProfessionDef getProfession(String key) { return professions.get(key); }
}
