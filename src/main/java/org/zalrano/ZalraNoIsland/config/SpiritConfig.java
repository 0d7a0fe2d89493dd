/*
 * Loads spirit.yml from the plugin data folder, copying the bundled default first when the file is
 * absent, and exposes typed getters. Each getter reads its key from the loaded configuration on
 * every call and falls back to a hard-coded default when the key is missing. Because the getters
 * read cfg live, calling load again picks up edited values without rebuilding the object.
 * getAllowedSlots turns the island-level thresholds under levels.slots into a slot count between 1
 * and 3.
 */
package org.zalrano.ZalraNoIsland.config;

import java.io.File;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.log.LogManager;

/**
 * 灵隐守护配置加载器（spirit.yml）
 */
public class SpiritConfig {
    private final ZalraNoIsland plugin;
    private File file;
    /**
     * Replaced only when loadConfiguration returns, so a failure earlier in load keeps the prior
     * configuration.
     */
    private FileConfiguration cfg;

    public SpiritConfig(ZalraNoIsland plugin) {
        this.plugin = plugin;
        load();
    }

    public void load() {
        try {
            if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
            file = new File(plugin.getDataFolder(), "spirit.yml");
            if (!file.exists()) {
                // saveResource copies the bundled default from the plugin jar without overwriting,
                // and any error is swallowed so loading continues; loadConfiguration then yields
                // an empty configuration for a missing file, so every getter returns its default.
                try { plugin.saveResource("spirit.yml", false); } catch (Throwable ignored) {}
            }
            cfg = YamlConfiguration.loadConfiguration(file);
            LogManager.info(Lang.t("log-spirit-config-loaded"));
        } catch (Throwable t) {
            LogManager.error(Lang.f("log-spirit-config-failed", Map.of("error", String.valueOf(t.getMessage()))));
        }
    }

    // levels
    public int getBaseHealth() { return cfg.getInt("levels.base.health", 300); }
    public double getBaseDamage() { return cfg.getDouble("levels.base.damage", 6.0); }
    public double getHealthPerLevel() { return cfg.getDouble("levels.per_level.health", 20.0); }
    public double getDamagePerLevel() { return cfg.getDouble("levels.per_level.damage", 1.0); }
    public int getMaxLevel() { return cfg.getInt("levels.max", 10); }

    // summon/recall
    public double getSummonCost() { return cfg.getDouble("summon.cost", 0.0); }
    public long getSummonCooldownSec() { return cfg.getLong("summon.cooldown_sec", 60); }
    public long getRecallCooldownSec() { return cfg.getLong("summon.recall_cooldown_sec", 15); }

    // upgrade
    public double getUpgradeCostPerLevel() { return cfg.getDouble("upgrade.cost_per_level", 1000.0); }

    // behavior
    public int getFollowRadius() { return cfg.getInt("behavior.follow_radius", 8); }
    public int getAssistRange() { return cfg.getInt("behavior.assist_range", 16); }
    public int getLeashExtraRadius() { return cfg.getInt("behavior.leash_extra_radius", 8); }
    public int getPatrolRadius() { return cfg.getInt("behavior.patrol_radius", 10); }
    public int getPatrolPoints() { return cfg.getInt("behavior.patrol_points", 8); }
    public double getPatrolSpeed() { return cfg.getDouble("behavior.patrol_speed", 0.35); }
    public double getOocRegenPerTick() { return cfg.getDouble("behavior.ooc_regen_per_tick", 0.5); }
    public int getHoverOffset() { return cfg.getInt("behavior.hover_offset", 4); }

    // 准入与栏位（岛屿等级达到指定门槛后扩展）
    public int getRequireMinIslandLevel() { return Math.max(1, cfg.getInt("require.min_island_level", 1)); }

    /**
     * 根据岛屿等级返回栏位数（1/2/3）。读取 levels.slots.* 的门槛，取不大于当前等级的最大值作为可用栏位，最低为1。
     */
    public int getAllowedSlots(int islandLevel) {
        // Starting at 1 means that when no entry qualifies, one slot is still granted.
        int slots = 1;
        try {
            if (cfg.isConfigurationSection("levels.slots")) {
                // Keys are island-level thresholds, and keys that are not integers are skipped.
                // Example: slots {1: 1, 5: 2, 10: 3} with islandLevel 7 match keys 1 and 5, giving
                // max(1, 2) = 2.
                for (String key : cfg.getConfigurationSection("levels.slots").getKeys(false)) {
                    int lv;
                    try { lv = Integer.parseInt(key); } catch (Throwable ignored) { continue; }
                    if (islandLevel >= lv) {
                        // The default is the running maximum, so a non-integer value cannot lower
                        // the result; key order does not matter because only the largest matched
                        // value is kept.
                        int s = cfg.getInt("levels.slots." + key, slots);
                        if (s > slots) slots = s;
                    }
                }
            }
        } catch (Throwable ignored) {}
        // Clamped to the range 1..3, so a configured value of 5 still yields 3 and a value of 0
        // yields 1.
        return Math.max(1, Math.min(3, slots));
    }
}
