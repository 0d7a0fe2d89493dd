/*
 * Loads boss.yml from the plugin data folder, copying the bundled default first if the file is
 * absent, and turns each numeric key under "levels" into a BossLevel held in a map keyed by that
 * number. The constructor loads at once, and load can be called again to re-read the file because
 * parse empties the map first. Duration strings are turned into server ticks (50 ms each) or
 * milliseconds. Load errors are logged, not thrown, and a level whose section throws while parsing
 * is skipped.
 */
package org.zalrano.ZalraNoIsland.config;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.log.LogManager;

/**
 * Boss 配置 (boss.yml)
 * 提供按 level 分层的 Boss 参数解析。
 *
 * 说明：本实现聚焦于配置解析与暴露常用只读字段。
 */
public class BossConfig {
    private final ZalraNoIsland plugin;
    private File configFile;
    private FileConfiguration config;

    /**
     * Holds only the levels whose sections parsed without an exception; getLevel and
     * getDefinedLevels read from it.
     */
    private final Map<Integer, BossLevel> levels = new HashMap<Integer, BossLevel>();

    public BossConfig(ZalraNoIsland plugin) {
        this.plugin = plugin;
        load();
    }

    public void load() {
        try {
            // The folder must exist before saveResource copies the default file into it.
            if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
            configFile = new File(plugin.getDataFolder(), "boss.yml");
            if (!configFile.exists()) {
                // A failed copy is ignored and loading goes on with whatever file is present.
                try { plugin.saveResource("boss.yml", false); } catch (Throwable ignored) {}
            }
            config = YamlConfiguration.loadConfiguration(configFile);
            // If anything before this throws, parse is skipped and the map keeps the levels from
            // the previous load.
            parse();
            LogManager.detail("Boss config loaded, levels=" + levels.size());
        } catch (Throwable t) {
            LogManager.warning("Load boss.yml failed: " + t.getMessage());
        }
    }

    private void parse() {
        // Clearing first means a level removed from the file disappears after a reload.
        levels.clear();
        ConfigurationSection root = config.getConfigurationSection("levels");
        // With no "levels" section the map stays empty.
        if (root == null) return;
        for (String key : root.getKeys(false)) {
            try {
                // A non-numeric key throws NumberFormatException, which the catch below swallows,
                // so only that entry is skipped.
                int level = Integer.parseInt(key);
                ConfigurationSection sec = root.getConfigurationSection(key);
                if (sec == null) continue;
                BossLevel bl = new BossLevel();
                bl.level = level;
                bl.displayName = sec.getString("display_name", "Boss Lv." + level);
                bl.difficulty = sec.getString("difficulty", "normal");

                // Arena
                ConfigurationSection arena = sec.getConfigurationSection("arena");
                if (arena != null) {
                    // Radius is at least 16; for example region_radius 10 becomes 16.
                    bl.regionRadius = Math.max(16, arena.getInt("region_radius", 35));
                } else {
                    bl.regionRadius = 35;
                }

                // Boss section
                ConfigurationSection boss = sec.getConfigurationSection("boss");
                // Without a boss section, bossType and bossName stay null and maxHealth stays 0.0,
                // the Java field defaults.
                if (boss != null) {
                    bl.bossType = boss.getString("type", "IRON_GOLEM");
                    bl.bossName = boss.getString("name", bl.displayName);
                    ConfigurationSection attr = boss.getConfigurationSection("attributes");
                    if (attr != null) {
                        // Health is at least 20.0; an attributes section without max_health gives
                        // 300.0.
                        bl.maxHealth = Math.max(20.0, attr.getDouble("max_health", 300.0));
                    } else {
                        bl.maxHealth = 300.0;
                    }
                }

                // Minions
                ConfigurationSection minions = sec.getConfigurationSection("minions");
                // Without a minions section, continuous is false, the numbers are 0 and the pool
                // is the empty list from the field initializer.
                if (minions != null) {
                    bl.minionContinuous = minions.getBoolean("continuous", true);
                    // The default "3s" becomes 3000 ms / 50 = 60 ticks.
                    bl.minionSpawnRateTicks = parseDurationToTicks(minions.getString("spawn_rate", "3s"));
                    bl.minionCap = Math.max(0, minions.getInt("cap", 20));
                    bl.minionPerSpawn = Math.max(0, minions.getInt("per_spawn", 2));
                    bl.minionSpawnRadius = Math.max(3, minions.getInt("spawn_radius", 10));
                    List<String> pool = minions.getStringList("pool");
                    bl.minionPool = pool != null ? pool : Collections.emptyList();
                }

                // Rules
                ConfigurationSection rules = sec.getConfigurationSection("rules");
                if (rules != null) {
                    // The defaults give 10 min = 600000 ms / 50 = 12000 ticks and 12 h = 43200000
                    // ms.
                    bl.timeLimitTicks = parseDurationToTicks(rules.getString("time_limit", "10m"));
                    bl.cooldownMillis = parseDurationToMillis(rules.getString("cooldown", "12h"));
                } else {
                    bl.timeLimitTicks = parseDurationToTicks("10m");
                    bl.cooldownMillis = parseDurationToMillis("12h");
                }

                // Rewards
                ConfigurationSection rewards = sec.getConfigurationSection("rewards");
                if (rewards != null) {
                    List<String> items = rewards.getStringList("items");
                    List<String> cmds = rewards.getStringList("commands");
                    bl.rewardItems = items != null ? items : Collections.emptyList();
                    bl.rewardCommands = cmds != null ? cmds : Collections.emptyList();
                }

                // Requirements
                ConfigurationSection req = sec.getConfigurationSection("requirements");
                // Missing money or exp subsections leave the money requirement off and the exp
                // requirement at 0.
                if (req != null) {
                    ConfigurationSection money = req.getConfigurationSection("money");
                    if (money != null) {
                        bl.requireMoneyEnabled = money.getBoolean("enabled", false);
                        bl.requireMoneyAmount = Math.max(0.0, money.getDouble("amount", 0.0));
                    }
                    ConfigurationSection exp = req.getConfigurationSection("exp");
                    if (exp != null) {
                        bl.requireIslandExp = Math.max(0L, exp.getLong("require", 0L));
                        bl.consumeIslandExp = exp.getBoolean("consume", false);
                    }
                }

                // Keys such as "1" and "01" both parse to 1, so the one iterated later replaces
                // the earlier entry.
                levels.put(level, bl);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Accepts ms, s, m or h suffixes, and a bare number counts as seconds; "d" is not handled
     * here, so "1d" fails to parse. Null, empty or unparseable input gives 1200 ticks. Example:
     * "1.5s" is 1500 ms, then 30 ticks.
     */
    private int parseDurationToTicks(String s) {
        if (s == null || s.isEmpty()) return 20 * 60;
        try {
            s = s.trim().toLowerCase(Locale.ROOT);
            long mul = 1000L; // s
            // "ms" must be tested before "s", since "10ms" also ends in "s".
            if (s.endsWith("ms")) { mul = 1L; s = s.substring(0, s.length()-2); }
            else if (s.endsWith("s")) { mul = 1000L; s = s.substring(0, s.length()-1); }
            else if (s.endsWith("m")) { mul = 60000L; s = s.substring(0, s.length()-1); }
            else if (s.endsWith("h")) { mul = 3600000L; s = s.substring(0, s.length()-1); }
            long ms = (long)(Double.parseDouble(s) * mul);
            // Rounds down to whole ticks, but never below 1; "10ms" gives 0 ticks, raised to 1.
            return (int)Math.max(1, ms / 50L);
        } catch (Throwable ignored) { return 20*60; }
    }

    /**
     * Same suffix rules as the tick parser plus "d" for days; null, empty or unparseable input
     * yields 0 ms. Example: "12h" is 12 × 3600000 = 43200000 ms.
     */
    private long parseDurationToMillis(String s) {
        if (s == null || s.isEmpty()) return 0L;
        try {
            s = s.trim().toLowerCase(Locale.ROOT);
            long mul = 1000L; // s
            if (s.endsWith("ms")) { mul = 1L; s = s.substring(0, s.length()-2); }
            else if (s.endsWith("s")) { mul = 1000L; s = s.substring(0, s.length()-1); }
            else if (s.endsWith("m")) { mul = 60000L; s = s.substring(0, s.length()-1); }
            else if (s.endsWith("h")) { mul = 3600000L; s = s.substring(0, s.length()-1); }
            else if (s.endsWith("d")) { mul = 86400000L; s = s.substring(0, s.length()-1); }
            return (long)(Double.parseDouble(s) * mul);
        } catch (Throwable ignored) { return 0L; }
    }

    /**
     * Returns null for a level that was not defined or failed to parse.
     */
    public BossLevel getLevel(int level) { return levels.get(level); }
    /**
     * Returns the live key view of the map, so its contents change after a reload.
     */
    public Set<Integer> getDefinedLevels() { return levels.keySet(); }

    /**
     * Plain mutable holder filled by parse; the list fields start as empty lists so sections left
     * out of the file still give non-null lists.
     */
    public static class BossLevel {
        public int level;
        public String displayName;
        public String difficulty;
        public int regionRadius;
        public String bossType;
        public String bossName;
        public double maxHealth;
        public boolean minionContinuous;
        public int minionSpawnRateTicks;
        public int minionCap;
        public int minionPerSpawn;
        public int minionSpawnRadius;
        public List<String> minionPool = Collections.emptyList();
        public int timeLimitTicks;
        public long cooldownMillis;
        public List<String> rewardItems = Collections.emptyList();
        public List<String> rewardCommands = Collections.emptyList();
        public boolean requireMoneyEnabled;
        public double requireMoneyAmount;
        public long requireIslandExp;
        public boolean consumeIslandExp;
    }
}
