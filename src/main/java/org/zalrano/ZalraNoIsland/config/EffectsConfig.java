/*
 * Reads effects.yml and caches, in fields, the maximum level and per-level price list of each
 * island upgrade effect, plus the durations and per-minute prices for temporary buffs and the
 * flight purchase limits. The constructor calls reload, which can be called again to re-read the
 * file. If loading throws, an empty configuration is parsed instead, so every value falls back to
 * its coded default. Upgrade prices are read through pick, which turns a 1-based next level into
 * an index clamped to the price list.
 */
package org.zalrano.ZalraNoIsland.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;

/**
 * 效果配置（effects.yml）加载器。
 * 集中管理岛屿升级效果（生命/速度/急迫/力量/跳跃）的等级上限与定价，
 * 以及临时购买时可选的时长与费用参数。
 */
public class EffectsConfig {
    private final ZalraNoIsland plugin;
    private FileConfiguration cfg;

    // Upgrades
    private int maxHealthLevel;
    private double healthHeartsPerLevel;
    /**
     * Entry 0 is the price of level 1, as pick reads it.
     */
    private List<Double> healthPricePerLevel;

    private int maxSpeedLevel;
    private List<Double> speedPricePerLevel;

    private int maxHasteLevel;
    private List<Double> hastePricePerLevel;

    private int maxStrengthLevel;
    private List<Double> strengthPricePerLevel;

    private int maxJumpLevel;
    private List<Double> jumpPricePerLevel;

    // Temp
    private List<Integer> tempDurationsMinutes;
    private double tempHealthPricePerLevelPerMinute;
    private double tempSpeedPricePerLevelPerMinute;
    private double tempHastePricePerLevelPerMinute;
    private double tempStrengthPricePerLevelPerMinute;
    private double tempJumpPricePerLevelPerMinute;
    private boolean tempFlyEnabled;
    private int tempFlyMinutesPerPurchase;
    private int tempFlyMaxPurchasesPerDay;
    private double tempFlyPricePerPurchase;

    public EffectsConfig(ZalraNoIsland plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        try {
            File file = new File(plugin.getDataFolder(), "effects.yml");
            if (!file.exists()) {
                plugin.saveResource("effects.yml", false);
            }
            this.cfg = YamlConfiguration.loadConfiguration(file);
        } catch (Throwable t) {
            // Parsing the empty configuration leaves every field at the default passed to its
            // getter below.
            this.cfg = new YamlConfiguration();
        }
        parse();
    }

    private void parse() {
        // Health
        this.maxHealthLevel = cfg.getInt("effects.health.max-level", 5);
        this.healthHeartsPerLevel = cfg.getDouble("effects.health.hearts-per-level", 2.0);
        // With the key missing, this is five entries of 500.0.
        this.healthPricePerLevel = toPriceList(cfg.get("effects.health.price-per-level"), 5, 500.0);

        // Speed
        this.maxSpeedLevel = cfg.getInt("effects.speed.max-level", 3);
        this.speedPricePerLevel = toPriceList(cfg.get("effects.speed.price-per-level"), 3, 300.0);

        // Haste
        this.maxHasteLevel = cfg.getInt("effects.haste.max-level", 3);
        this.hastePricePerLevel = toPriceList(cfg.get("effects.haste.price-per-level"), 3, 300.0);

        // Strength
        this.maxStrengthLevel = Math.min(2, cfg.getInt("effects.strength.max-level", 2));
        this.strengthPricePerLevel = toPriceList(cfg.get("effects.strength.price-per-level"), 3, 400.0);

        // Jump
        this.maxJumpLevel = cfg.getInt("effects.jump.max-level", 3);
        this.jumpPricePerLevel = toPriceList(cfg.get("effects.jump.price-per-level"), 3, 300.0);

        // Temp
        this.tempDurationsMinutes = cfg.getIntegerList("temp.durations-minutes");
        // Missing or empty list falls back to 30, 60, 180 and 720 minutes.
        if (this.tempDurationsMinutes == null || this.tempDurationsMinutes.isEmpty()) {
            this.tempDurationsMinutes = Arrays.asList(30, 60, 180, 720);
        }
        this.tempHealthPricePerLevelPerMinute = cfg.getDouble("temp.health.price-per-level-per-minute", 2.0);
        this.tempSpeedPricePerLevelPerMinute = cfg.getDouble("temp.speed.price-per-level-per-minute", 1.2);
        this.tempHastePricePerLevelPerMinute = cfg.getDouble("temp.haste.price-per-level-per-minute", 1.2);
        this.tempStrengthPricePerLevelPerMinute = cfg.getDouble("temp.strength.price-per-level-per-minute", 1.6);
        this.tempJumpPricePerLevelPerMinute = cfg.getDouble("temp.jump.price-per-level-per-minute", 1.2);
        // 飞行增益
        this.tempFlyEnabled = cfg.getBoolean("temp.fly.enabled", true);
        // Flight lasts at least 1 minute per purchase; the daily cap and price cannot go negative.
        this.tempFlyMinutesPerPurchase = Math.max(1, cfg.getInt("temp.fly.minutes-per-purchase", 15));
        this.tempFlyMaxPurchasesPerDay = Math.max(0, cfg.getInt("temp.fly.max-purchases-per-day", 3));
        this.tempFlyPricePerPurchase = Math.max(0.0, cfg.getDouble("temp.fly.price-per-purchase", 0.0));
    }

    // ===== Upgrades getters =====
    public int getMaxHealthLevel() { return maxHealthLevel; }
    public double getHealthHeartsPerLevel() { return healthHeartsPerLevel; }
    /**
     * nextLevel is the level being bought, counted from 1.
     */
    public double getHealthPriceForLevel(int nextLevel) { return pick(healthPricePerLevel, nextLevel); }

    public int getMaxSpeedLevel() { return maxSpeedLevel; }
    public double getSpeedPriceForLevel(int nextLevel) { return pick(speedPricePerLevel, nextLevel); }

    public int getMaxHasteLevel() { return maxHasteLevel; }
    public double getHastePriceForLevel(int nextLevel) { return pick(hastePricePerLevel, nextLevel); }

    public int getMaxStrengthLevel() { return maxStrengthLevel; }
    public double getStrengthPriceForLevel(int nextLevel) { return pick(strengthPricePerLevel, nextLevel); }

    public int getMaxJumpLevel() { return maxJumpLevel; }
    public double getJumpPriceForLevel(int nextLevel) { return pick(jumpPricePerLevel, nextLevel); }

    /**
     * Levels of 1 or less read entry 0, and levels past the end read the last entry. Example: list
     * [100, 200, 300] gives 300 for level 5 (index 4 clamped to 2) and 100 for level 0. A null or
     * empty list makes the price 0.0.
     */
    private double pick(List<Double> ls, int lvl) {
        if (ls == null || ls.isEmpty()) return 0.0;
        int idx = Math.max(1, lvl) - 1;
        return ls.get(Math.min(idx, ls.size() - 1));
    }

    /**
     * A YAML list keeps its length: each entry is parsed from its text, and an unparseable or null
     * entry becomes defaultEach. A single number is repeated defaultSize times, so
     * "price-per-level: 250" with size 3 gives [250, 250, 250]. Any other value, including a
     * missing key, gives defaultSize copies of defaultEach.
     */
    private List<Double> toPriceList(Object node, int defaultSize, double defaultEach) {
        List<Double> list = new ArrayList<>();
        if (node instanceof List) {
            for (Object o : (List<?>) node) {
                try { list.add(Double.parseDouble(o.toString())); } catch (Exception ignored) { list.add(defaultEach); }
            }
        } else if (node instanceof Number) {
            double v = ((Number) node).doubleValue();
            for (int i = 0; i < defaultSize; i++) list.add(v);
        } else {
            for (int i = 0; i < defaultSize; i++) list.add(defaultEach);
        }
        return list;
    }

    // ===== Temp getters =====
    public List<Integer> getTempDurationsMinutes() { return tempDurationsMinutes; }
    public double getTempHealthPricePerLevelPerMinute() { return tempHealthPricePerLevelPerMinute; }
    public double getTempSpeedPricePerLevelPerMinute() { return tempSpeedPricePerLevelPerMinute; }
    public double getTempHastePricePerLevelPerMinute() { return tempHastePricePerLevelPerMinute; }
    public double getTempStrengthPricePerLevelPerMinute() { return tempStrengthPricePerLevelPerMinute; }
    public double getTempJumpPricePerLevelPerMinute() { return tempJumpPricePerLevelPerMinute; }
    public boolean isTempFlyEnabled() { return tempFlyEnabled; }
    /**
     * Always at least 1 after parse.
     */
    public int getTempFlyMinutesPerPurchase() { return tempFlyMinutesPerPurchase; }
    /**
     * Zero is allowed by parse and is returned unchanged.
     */
    public int getTempFlyMaxPurchasesPerDay() { return tempFlyMaxPurchasesPerDay; }
    public double getTempFlyPricePerPurchase() { return tempFlyPricePerPurchase; }
}
