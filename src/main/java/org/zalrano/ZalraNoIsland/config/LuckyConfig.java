/*
 * Loads a YAML file of weighted reward tiers and draws one concrete reward from it. reload reads
 * the file into cfg, and parse then rebuilds the enabled flag, the draw price, one weight per tier
 * and one list of reward templates per tier. pickRandomReward first picks a tier by weight, then
 * picks a template within that tier. resolveRandoms then turns any min/max ranges on that template
 * into fixed numbers on a new Reward, so stored templates stay unchanged between draws.
 */
package org.zalrano.ZalraNoIsland.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;

public class LuckyConfig {
    private final ZalraNoIsland plugin;
    private FileConfiguration cfg;

    private boolean enabled;
    private double pricePerDraw;

    /**
     * Declaration order matters: tierWeights is an EnumMap, so pickRandomReward accumulates
     * weights in the order COMMON, RARE, VALUABLE, SPECIAL.
     */
    public enum Tier { COMMON, RARE, VALUABLE, SPECIAL }

    /**
     * Holds one reward, where parseReward fills only the fields for its type; the nullable min/max
     * pairs mark ranges for resolveRandoms, and a null means that bound was not given.
     */
    public static class Reward {
        public Tier tier;
        public String type; // ITEM, MONEY, XP, POTION, ENTITY, COMMAND
        public String name;
        // item
        public Material itemMaterial;
        public int itemAmount;
        public Integer itemAmountMin;
        public Integer itemAmountMax;
        public double moneyAmount;
        public Double moneyMin;
        public Double moneyMax;
        public int xpAmount;
        public Integer xpMin;
        public Integer xpMax;
        public String potionType;
        public int potionAmplifier;
        public Integer potionAmplifierMin;
        public Integer potionAmplifierMax;
        public int potionDuration;
        public Integer potionDurationMin;
        public Integer potionDurationMax;
        public String entityType;
        public int entityAmount;
        public Integer entityAmountMin;
        public Integer entityAmountMax;
        public String command;
    }

    /**
     * Both maps are cleared and refilled in place by parse, so callers holding the maps returned
     * by the getters see the new contents after reload.
     */
    private final Map<Tier, Double> tierWeights = new EnumMap<>(Tier.class);
    private final Map<Tier, List<Reward>> tierRewards = new EnumMap<>(Tier.class);

    public LuckyConfig(ZalraNoIsland plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        try {
            File file = new File(plugin.getDataFolder(), "luckyblocks.yml");
            // A missing file is first copied from the plugin jar; any throwable here or during
            // load leaves an empty configuration, so parse then falls back to every default.
            if (!file.exists()) plugin.saveResource("luckyblocks.yml", false);
            cfg = YamlConfiguration.loadConfiguration(file);
        } catch (Throwable t) {
            cfg = new YamlConfiguration();
        }
        parse();
    }

    private void parse() {
        enabled = cfg.getBoolean("enabled", true);
        pricePerDraw = cfg.getDouble("price-per-draw", 500.0);
        ConfigurationSection weights = cfg.getConfigurationSection("weights");
        tierWeights.clear();
        // When the weights section is absent, each tier gets its default of 70, 20, 8 or 2, which
        // sum to 100.
        tierWeights.put(Tier.COMMON, weights != null ? weights.getDouble("common", 70.0) : 70.0);
        tierWeights.put(Tier.RARE, weights != null ? weights.getDouble("rare", 20.0) : 20.0);
        tierWeights.put(Tier.VALUABLE, weights != null ? weights.getDouble("valuable", 8.0) : 8.0);
        tierWeights.put(Tier.SPECIAL, weights != null ? weights.getDouble("special", 2.0) : 2.0);

        tierRewards.clear();
        // Every tier gets a list even without entries, so tierRewards.get(tier) below never
        // returns null.
        for (Tier t : Tier.values()) tierRewards.put(t, new ArrayList<>());
        ConfigurationSection tiers = cfg.getConfigurationSection("tiers");
        if (tiers != null) {
            for (String key : tiers.getKeys(false)) {
                // Keys that match no tier are skipped; several keys may map to one tier, and their
                // entries are appended to the same list.
                Tier tier = parseTier(key);
                if (tier == null) continue;
                List<?> list = tiers.getMapList(key);
                for (Object o : list) {
                    try {
                        // An entry that is not a map, or whose parse throws, is dropped silently
                        // while the rest still load.
                        java.util.Map<?,?> m = (java.util.Map<?,?>) o;
                        tierRewards.get(tier).add(parseReward(tier, m));
                    } catch (Throwable ignored) {}
                }
            }
        }
    }

    private Reward parseReward(Tier tier, java.util.Map<?,?> m) {
        Reward r = new Reward();
        r.tier = tier;
        // Type defaults to ITEM and is matched case-insensitively; a type matching none of the
        // branches keeps only tier, type and name.
        r.type = str(m.get("type"), "ITEM");
        r.name = str(m.get("name"), "");
        if (r.type.equalsIgnoreCase("ITEM")) {
            // matchMaterial gives null for an unknown name, and the reward is still kept with a
            // null material.
            r.itemMaterial = Material.matchMaterial(str(m.get("material"), "STONE"));
            // Values are parsed as double and then cast, so 2.9 becomes 2; a min or max key with
            // an unusable value falls back to the fixed amount.
            r.itemAmount = (int) dbl(m.get("amount"), 1);
            if (m.containsKey("amount-min")) r.itemAmountMin = (int) dbl(m.get("amount-min"), r.itemAmount);
            if (m.containsKey("amount-max")) r.itemAmountMax = (int) dbl(m.get("amount-max"), r.itemAmount);
        } else if (r.type.equalsIgnoreCase("MONEY")) {
            r.moneyAmount = dbl(m.get("amount"), 100);
            if (m.containsKey("amount-min")) r.moneyMin = dbl(m.get("amount-min"), r.moneyAmount);
            if (m.containsKey("amount-max")) r.moneyMax = dbl(m.get("amount-max"), r.moneyAmount);
        } else if (r.type.equalsIgnoreCase("XP")) {
            r.xpAmount = (int) dbl(m.get("amount"), 100);
            if (m.containsKey("amount-min")) r.xpMin = (int) dbl(m.get("amount-min"), r.xpAmount);
            if (m.containsKey("amount-max")) r.xpMax = (int) dbl(m.get("amount-max"), r.xpAmount);
        } else if (r.type.equalsIgnoreCase("POTION")) {
            r.potionType = str(m.get("potion"), "SPEED");
            r.potionAmplifier = (int) dbl(m.get("amplifier"), 1);
            r.potionDuration = (int) dbl(m.get("duration"), 300);
            if (m.containsKey("amplifier-min")) r.potionAmplifierMin = (int) dbl(m.get("amplifier-min"), r.potionAmplifier);
            if (m.containsKey("amplifier-max")) r.potionAmplifierMax = (int) dbl(m.get("amplifier-max"), r.potionAmplifier);
            if (m.containsKey("duration-min")) r.potionDurationMin = (int) dbl(m.get("duration-min"), r.potionDuration);
            if (m.containsKey("duration-max")) r.potionDurationMax = (int) dbl(m.get("duration-max"), r.potionDuration);
        } else if (r.type.equalsIgnoreCase("ENTITY")) {
            r.entityType = str(m.get("entity"), "COW");
            r.entityAmount = (int) dbl(m.get("amount"), 1);
            if (m.containsKey("amount-min")) r.entityAmountMin = (int) dbl(m.get("amount-min"), r.entityAmount);
            if (m.containsKey("amount-max")) r.entityAmountMax = (int) dbl(m.get("amount-max"), r.entityAmount);
        } else if (r.type.equalsIgnoreCase("COMMAND")) {
            r.command = str(m.get("command"), "say lucky {player}");
        }
        return r;
    }

    /**
     * Any non-null value is turned into text, so a number given as a name or command becomes its
     * string form.
     */
    private String str(Object o, String d) { return o == null ? d : String.valueOf(o); }
    private double dbl(Object o, double d) {
        // Numbers pass through; anything else is parsed from its text, and null (whose text is
        // "null") or unparsable text yields the default d.
        try { return (o instanceof Number) ? ((Number)o).doubleValue() : Double.parseDouble(String.valueOf(o)); } catch (Exception e) { return d; }
    }

    private Tier parseTier(String key) {
        // The substring tests run in this order, so a key containing both common and rare maps to
        // COMMON; the other words on each line are alternative spellings for the same tier.
        key = key.toLowerCase(Locale.ROOT);
        if (key.contains("common") || key.contains("普通")) return Tier.COMMON;
        if (key.contains("rare") || key.contains("稀有")) return Tier.RARE;
        if (key.contains("valuable") || key.contains("贵重") || key.contains("epic")) return Tier.VALUABLE;
        if (key.contains("special") || key.contains("特殊") || key.contains("legend")) return Tier.SPECIAL;
        return null;
    }

    public boolean isEnabled() { return enabled; }
    public double getPricePerDraw() { return pricePerDraw; }
    /**
     * Returns the live internal maps, not copies.
     */
    public Map<Tier, Double> getTierWeights() { return tierWeights; }
    public Map<Tier, List<Reward>> getTierRewards() { return tierRewards; }

    public Reward pickRandomReward(Random rng) {
        // Null means no reward: disabled, all weights zero or negative, or no template in either
        // the chosen tier or COMMON.
        if (!enabled) return null;
        double total = 0;
        // Negative weights count as zero here and in the loop below.
        for (double w : tierWeights.values()) total += Math.max(0, w);
        if (total <= 0) return null;
        // With the default weights the total is 100; r = 85 passes COMMON at 70 and stops at RARE
        // when acc reaches 90.
        double r = rng.nextDouble() * total;
        // COMMON stays the choice if rounding lets r run past every cumulative sum.
        Tier chosen = Tier.COMMON;
        double acc = 0;
        for (Map.Entry<Tier, Double> e : tierWeights.entrySet()) {
            acc += Math.max(0, e.getValue());
            if (r <= acc) { chosen = e.getKey(); break; }
        }
        List<Reward> list = tierRewards.getOrDefault(chosen, Collections.emptyList());
        // Only COMMON is tried as a fallback; an empty COMMON list ends the draw with null.
        if (list.isEmpty()) {
            // fallback common
            list = tierRewards.getOrDefault(Tier.COMMON, Collections.emptyList());
            if (list.isEmpty()) return null;
        }
        // Every template in the tier is equally likely, because tier weights do not apply within a
        // tier.
        Reward base = list.get(rng.nextInt(list.size()));
        return resolveRandoms(base, rng);
    }

    // 根据随机范围生成实际要执行的奖励实例
    private Reward resolveRandoms(Reward src, Random rng) {
        // Builds a new Reward so the stored template keeps its ranges for later draws. Ranges are
        // resolved for the fields of every type, but fields of another type have null bounds and
        // simply copy their default.
        Reward r = new Reward();
        r.tier = src.tier;
        r.type = src.type;
        r.name = src.name;
        r.itemMaterial = src.itemMaterial;
        r.itemAmount = chooseInt(src.itemAmountMin, src.itemAmountMax, src.itemAmount, rng);
        r.moneyAmount = chooseDouble(src.moneyMin, src.moneyMax, src.moneyAmount, rng);
        r.xpAmount = chooseInt(src.xpMin, src.xpMax, src.xpAmount, rng);
        r.potionType = src.potionType;
        r.potionAmplifier = chooseInt(src.potionAmplifierMin, src.potionAmplifierMax, src.potionAmplifier, rng);
        r.potionDuration = chooseInt(src.potionDurationMin, src.potionDurationMax, src.potionDuration, rng);
        r.entityType = src.entityType;
        r.entityAmount = chooseInt(src.entityAmountMin, src.entityAmountMax, src.entityAmount, rng);
        r.command = src.command;
        return r;
    }

    /**
     * Returns def unless a bound is given; a missing bound is replaced by def, and reversed bounds
     * are swapped. Both ends are inclusive: min 2 and max 5 give 2 + nextInt(4), so 2 to 5, while
     * only min 3 with def 1 gives the range 1 to 3.
     */
    private int chooseInt(Integer min, Integer max, int def, Random rng) {
        if (min == null && max == null) return def;
        int lo = min == null ? def : min;
        int hi = max == null ? def : max;
        if (hi < lo) { int t = lo; lo = hi; hi = t; }
        return lo + rng.nextInt(Math.max(1, (hi - lo + 1)));
    }

    private double chooseDouble(Double min, Double max, double def, Random rng) {
        if (min == null && max == null) return def;
        double lo = min == null ? def : min;
        double hi = max == null ? def : max;
        if (hi < lo) { double t = lo; lo = hi; hi = t; }
        // Unlike chooseInt, the upper end is exclusive because nextDouble stays below 1: min 10
        // and max 20 give values from 10 up to just under 20.
        return lo + rng.nextDouble() * (hi - lo);
    }
}
