/*
 * Loads shop.yml into a map of categories, each holding shop items keyed by their YAML key, along
 * with a global enabled flag and a base multiplier. Base prices are stored unscaled, and
 * getBuyPrice and getSellPrice multiply them by the base, category and item multipliers at query
 * time. reload reads the file again and rebuilds the categories from scratch. An item section that
 * fails to parse is skipped without logging, and an unresolved material falls back to STONE.
 */
package org.zalrano.ZalraNoIsland.config;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.nms.CompatMaterial;

public class ShopConfig {
    /**
     * 单个物品的价格配置（最基础层级）
     * - buy: 基础购入价
     * - sell: 基础出售价
     * - multiplier: 物品级倍率，叠加在基础倍率(base-multiplier)与分类倍率之后
     */
    public static class ItemPrice {
        /**
         * buy and sell default to 0.0 and multiplier to 1.0 in parse.
         */
        public double buy;
        public double sell;
        public double multiplier; // 物品级倍率
    }
    /**
     * 分类配置（中间层级）
     * - display: 分类的显示名称
     * - multiplier: 分类级倍率，叠加在基础倍率之后影响该分类下所有物品
     * - items: 该分类内的所有物品
     */
    public static class Category {
        public String key;
        public String display;
        public double multiplier; // 分类级倍率
        /**
         * Keyed by each item's YAML key, the same key getItem and the price getters take.
         */
        public Map<String, ShopItem> items = new HashMap<>();

        // 分类图标配置（可选）
        public Icon icon;
    }
    /**
     * 单个商品条目
     * - material: 对应的 Bukkit Material；找不到会回退为 STONE
     * - display: 显示名称
     * - lore: 介绍（Lore）
     * - commandOnBuy: 购买后执行的命令
     */
    public static class ShopItem {
        public String key;
        public Material material;
        /**
         * Created up front so parse can set the price fields directly.
         */
        public ItemPrice price = new ItemPrice();

        // 展示别名与 lore（可选）
        public String display;              // 显示名
        public List<String> lore;           // 介绍说明
        public String commandOnBuy;         // 购买后执行命令（可空）
    }

    // 图标配置（可选）
    public static class Icon {
        /**
         * Defaults to CHEST when the icon section omits it.
         */
        public String type;                 // 物品类型key或material
        public String name;                 // 图标名称
        public List<String> lore;           // 图标lore（可选）
        public String skullOwner;           // 头颅：玩家名
        public String skullTextureUrl;      // 头颅：texture url
        /**
         * Null when the key is absent, which keeps it apart from a configured 0.
         */
        public Integer customModelData;     // 自定义模型数据
        public Integer amount;             // 数量
    }

    private final ZalraNoIsland plugin;
    private FileConfiguration cfg;

    private boolean enabled;
    /**
     * Stays 1.0 when the file has no base-multiplier key.
     */
    private double baseMultiplier;

    // 分类 -> 物品映射
    private final Map<String, Category> categories = new HashMap<>();

    public ShopConfig(ZalraNoIsland plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        try {
            File file = new File(plugin.getDataFolder(), "shop.yml");
            // Writes the bundled file only when none exists.
            if (!file.exists()) plugin.saveResource("shop.yml", false);
            cfg = YamlConfiguration.loadConfiguration(file);
            parse();
        } catch (Throwable t) {
            // On any failure the shop is left with no categories and a neutral multiplier of 1.0.
            cfg = new YamlConfiguration();
            categories.clear();
            baseMultiplier = 1.0d;
        }
    }

    private void parse() {
        // Cleared first so categories removed from the file disappear on reload.
        categories.clear();
        enabled = cfg.getBoolean("enabled", true);
        baseMultiplier = cfg.getDouble("base-multiplier", 1.0d);
        ConfigurationSection cats = cfg.getConfigurationSection("categories");
        // Without a categories section the map stays empty, but enabled and baseMultiplier are
        // still set.
        if (cats == null) return;

        for (String key : cats.getKeys(false)) {
            ConfigurationSection csec = cats.getConfigurationSection(key);
            if (csec == null) continue;
            Category c = new Category();
            c.key = key;
            // The display name defaults to the category key.
            c.display = csec.getString("display", key);
            c.multiplier = csec.getDouble("multiplier", 1.0d);

            // 解析分类图标
            ConfigurationSection iconSec = csec.getConfigurationSection("icon");
            if (iconSec != null) {
                Icon ic = new Icon();
                ic.type = iconSec.getString("type", "CHEST");
                // The icon name defaults to the category's display name.
                ic.name = iconSec.getString("name", c.display);
                ic.lore = iconSec.getStringList("lore");
                // An empty lore list is stored as null, so callers only need a null check.
                if (ic.lore != null && ic.lore.isEmpty()) ic.lore = null;
                ic.skullOwner = iconSec.getString("skull-owner");
                ic.skullTextureUrl = iconSec.getString("skull-texture-url");
                // contains() is checked first so a missing key stays null instead of becoming 0.
                ic.customModelData = iconSec.contains("custom-model-data") ? iconSec.getInt("custom-model-data") : null;
                ic.amount = iconSec.contains("amount") ? iconSec.getInt("amount") : null;
                c.icon = ic;
            }

            ConfigurationSection items = csec.getConfigurationSection("items");
            if (items != null) {
                for (String in : items.getKeys(false)) {
                    // The try is per item, so one bad entry, such as a key whose value is not a
                    // section, is dropped while the rest load.
                    try {
                        ConfigurationSection is = items.getConfigurationSection(in);
                        ShopItem si = new ShopItem();
                        si.key = in;
                        // The material name defaults to the item key, so an entry keyed DIAMOND
                        // needs no material line.
                        String matName = is.getString("material", in);
                        Material m = CompatMaterial.parse(matName);
                        // When CompatMaterial.parse returns null the item is shown as STONE.
                        si.material = (m != null ? m : Material.STONE);
                        si.price.buy = is.getDouble("buy", 0.0d);
                        si.price.sell = is.getDouble("sell", 0.0d);
                        si.price.multiplier = is.getDouble("multiplier", 1.0d);
                        si.display = is.getString("display", null);
                        List<String> lore = is.getStringList("lore");
                        // As with icons, an empty lore list becomes null.
                        si.lore = (lore == null || lore.isEmpty()) ? null : lore;
                        // Read from command_on_buy, with underscores, unlike the hyphenated keys
                        // used elsewhere.
                        si.commandOnBuy = is.getString("command_on_buy", null);
                        c.items.put(in, si);
                    } catch (Throwable ignored) {}
                }
            }
            // A category is added even when it has no items section.
            categories.put(key, c);
        }
    }

    public double getBaseMultiplier() { return baseMultiplier; }

    /**
     * Returns the live map, which parse clears and refills on reload.
     */
    public Map<String, Category> getCategories() { return categories; }

    public boolean isEnabled() { return enabled; }

    /**
     * 获取购买价
     * @return 价格；找不到物品时为 -1
     */
    public double getBuyPrice(String categoryKey, String itemKey) {
        Category c = categories.get(categoryKey);
        ShopItem si = c != null ? c.items.get(itemKey) : null;
        // -1 marks an unknown category or item.
        if (si == null) return -1;
        ItemPrice p = si.price;
        // Example: buy 10, base 1.5, category 2 and item 0.5 give 10 * 1.5 * 2 * 0.5 = 15.0.
        return p.buy * baseMultiplier * (c != null ? c.multiplier : 1.0d) * p.multiplier;
    }
    /**
     * 获取出售价
     * 计算公式：base-multiplier × category.multiplier × item.multiplier × item.price.sell
     */
    public double getSellPrice(String categoryKey, String itemKey) {
        Category c = categories.get(categoryKey);
        ShopItem si = c != null ? c.items.get(itemKey) : null;
        if (si == null) return -1;
        ItemPrice p = si.price;
        // Same formula with the sell price: sell 4 with multipliers 1, 1.25 and 2 gives 10.0.
        return p.sell * baseMultiplier * (c != null ? c.multiplier : 1.0d) * p.multiplier;
    }

    public Category getCategory(String key) { return categories.get(key); }

    public ShopItem getItem(String cat, String key) {
        Category c = categories.get(cat);
        // Null when either the category or the item is missing.
        return c != null ? c.items.get(key) : null;
    }
}
