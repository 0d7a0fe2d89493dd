/*
 * Loads schematics.yml from the plugin data folder into typed settings: island grid spacing,
 * boundary radius and barrier height, the selection GUI's title and size, and two keyed maps of
 * island and decoration entries. The bundled copy of the file is written out only when none exists
 * yet. The constructor and reload both go through loadConfig, which reads the YAML and then runs
 * the section parsers in a fixed order. A missing section falls back to built-in defaults, and a
 * broken island or decoration entry is logged and left out of its map. IslandConfig and
 * DecorationConfig hold one entry each with final fields and build the ItemStacks shown in the
 * GUI.
 */
package org.zalrano.ZalraNoIsland.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.log.LogManager;

public class SchematicConfig {
    
    /**
     * Supplies the data folder and the bundled schematics.yml resource.
     */
    private final ZalraNoIsland plugin;
    private File configFile;
    private FileConfiguration config;
    
    // GUI设置
    private String guiTitle;
    /**
     * Rounded up to a multiple of 9 and capped at 54 when read from the gui section.
     */
    private int guiSize;
    
    // 岛屿间距配置
    private int islandSpacingX;
    /**
     * Both axes default to 2000 when the island_spacing section is absent.
     */
    private int islandSpacingZ;
    
    // 边界配置
    private int boundaryChunksRadius;
    /**
     * Defaults are 6 chunks and a height of 3, whether the section or just a key is missing.
     */
    private int barrierHeight;
    
    // 岛屿配置
    private Map<String, IslandConfig> islands;
    
    // 装饰物品配置
    private Map<String, DecorationConfig> decorations;
    
    /**
     * The maps must exist before loadConfig runs, because the parsers put entries straight into
     * them.
     */
    public SchematicConfig(ZalraNoIsland plugin) {
        this.plugin = plugin;
        this.islands = new HashMap<>();
        this.decorations = new HashMap<>();
        loadConfig();
    }
    
    /**
     * 加载schematics.yml配置
     */
    public void loadConfig() {
        // Catches failures from folder creation, copying the resource and reading the YAML; the
        // fields keep whatever values they held before the call.
        try {
            // 确保数据文件夹存在
            if (!plugin.getDataFolder().exists()) {
                plugin.getDataFolder().mkdirs();
            }
            
            // 创建配置文件
            configFile = new File(plugin.getDataFolder(), "schematics.yml");
            
            if (!configFile.exists()) {
                // Passing false means an existing file is never overwritten, so server edits
                // survive; this only runs when the file is absent anyway.
                plugin.saveResource("schematics.yml", false);
                LogManager.detail(Lang.t ("log-schematic-config-created"));
            }
            
            // 加载配置文件
            config = YamlConfiguration.loadConfiguration(configFile);
            
            // 解析配置
            parseConfig();
            
            LogManager.detail(Lang.t ("log-schematic-config-loaded"));
            
        } catch (Exception e) {
            LogManager.error(Lang.t ("log-schematic-config-failed")
                .replace("{error}", e.getMessage()));
            e.printStackTrace();
        }
    }
    
    /**
     * 解析配置文件
     */
    private void parseConfig() {
        // Steps run in this order, and an exception in one skips every step after it, so later
        // sections keep their previous values.
        try {
            // 解析间距配置
            parseIslandSpacingConfig();
            
            // 解析GUI设置
            parseGUISettings();
            
            // 解析边界配置
            parseBoundaryConfig();
            
            // 解析岛屿配置
            parseIslandsConfig();
            
            // 解析装饰配置
            parseDecorationsConfig();
            
        } catch (Exception e) {
            LogManager.error(Lang.t ("log-schematic-parse-failed")
                .replace("{error}", e.getMessage()));
            e.printStackTrace();
        }
    }
    
    /**
     * 解析边界配置
     */
    private void parseBoundaryConfig() {
        ConfigurationSection boundarySection = config.getConfigurationSection("island_boundary");
        if (boundarySection != null) {
            // getInt's second argument is used when the key is missing inside an existing section.
            this.boundaryChunksRadius = boundarySection.getInt("chunks_radius", 6);
            this.barrierHeight = boundarySection.getInt("barrier_height", 3);
        } else {
            this.boundaryChunksRadius = 6;
            this.barrierHeight = 3;
        }
        
        LogManager.detail(Lang.t ("log-boundary-config")
            .replace("{radius}", String.valueOf(boundaryChunksRadius))
            .replace("{height}", String.valueOf(barrierHeight)));
    }
    
    /**
     * 解析岛屿间距配置
     */
    private void parseIslandSpacingConfig() {
        ConfigurationSection spacingSection = config.getConfigurationSection("island_spacing");
        if (spacingSection != null) {
            // A section that sets only x_distance still gets 2000 for z_distance.
            this.islandSpacingX = spacingSection.getInt("x_distance", 2000);
            this.islandSpacingZ = spacingSection.getInt("z_distance", 2000);
        } else {
            // 使用默认值
            this.islandSpacingX = 2000;
            this.islandSpacingZ = 2000;
            LogManager.detail(Lang.t ("log-default-spacing"));
        }
    }
    
    /**
     * 解析GUI设置
     */
    private void parseGUISettings() {
        ConfigurationSection guiSection = config.getConfigurationSection("gui");
        if (guiSection != null) {
            // The title falls back to the localized default text when the key is absent.
            this.guiTitle = guiSection.getString("title", Lang.t ("gui-island-selection-title"));
            this.guiSize = guiSection.getInt("size", 32);
            
            // 验证GUI大小是9的倍数
            if (guiSize % 9 != 0) {
                // Rounds up to the next multiple of 9: 32 gives (3 + 1) * 9 = 36, while 45 is left
                // as it is.
                guiSize = ((guiSize / 9) + 1) * 9;
                LogManager.warning(Lang.t ("log-gui-size-adjusted")
                    .replace("{size}", String.valueOf(guiSize)));
            }
            
            // 验证GUI大小不超过54
            if (guiSize > 54) {
                // Applied after rounding, so a configured 60 first becomes 63 and then 54.
                guiSize = 54;
                LogManager.warning(Lang.t ("log-gui-size-max")
                    .replace("{size}", String.valueOf(guiSize)));
            }
        } else {
            this.guiTitle = Lang.t ("gui-island-selection-title");
            this.guiSize = 32;
        }
    }
    
    /**
     * 解析岛屿配置
     */
    private void parseIslandsConfig() {
        ConfigurationSection islandsSection = config.getConfigurationSection("islands");
        if (islandsSection == null) {
            LogManager.warning(Lang.t ("log-no-islands-config"));
            // With no islands section the three built-in islands are used and the parsed-count log
            // is skipped.
            createDefaultIslands();
            return;
        }
        
        // Only direct children are visited; a key whose value is not a section is ignored.
        for (String key : islandsSection.getKeys(false)) {
            ConfigurationSection islandSection = islandsSection.getConfigurationSection(key);
            if (islandSection != null) {
                IslandConfig islandConfig = parseIslandConfig(key, islandSection);
                if (islandConfig != null) {
                    // Entries are added to the existing map; reload clears it first, while a
                    // direct loadConfig call overwrites matching keys and keeps the rest.
                    islands.put(key, islandConfig);
                }
            }
        }
        
        LogManager.detail(Lang.t ("log-islands-parsed")
            .replace("{count}", String.valueOf(islands.size())));
    }
    
    /**
     * 解析单个岛屿配置
     */
    private IslandConfig parseIslandConfig(String key, ConfigurationSection section) {
        try {
            // A missing slot defaults to 0.
            int slot = section.getInt("slot", 0);
            String materialName = section.getString("material", "STONE");
            String name = section.getString("name", Lang.t ("island-unknown"));
            List<String> lore = section.getStringList("lore");
            // The schematic name defaults to the entry key, so an entry keyed desert loads the
            // schematic desert.
            String schematic = section.getString("schematic", key);
            double price = section.getDouble("price", 0.0);
            
            // 解析下界和末地版本
            String nether = section.getString("nether", null);
            // Both stay null when absent, which is what hasNetherVersion and hasEndVersion test.
            String end = section.getString("end", null);
            
            // An unknown name makes valueOf throw, so the catch below drops the entry; the name is
            // upper-cased first, so grass_block resolves to GRASS_BLOCK.
            Material material = Material.valueOf(materialName.toUpperCase());
            
            return new IslandConfig(key, slot, material, name, lore, schematic, nether, end, price);
            
        } catch (Exception e) {
            LogManager.warning(Lang.t ("log-island-parse-failed")
                .replace("{key}", key)
                .replace("{error}", e.getMessage()));
            // Returning null tells parseIslandsConfig to leave this key out of the map.
            return null;
        }
    }
    
    /**
     * 解析装饰配置
     */
    private void parseDecorationsConfig() {
        ConfigurationSection decorationsSection = config.getConfigurationSection("decorations");
        if (decorationsSection == null) {
            LogManager.warning(Lang.t ("log-no-decorations-config"));
            createDefaultDecorations();
            return;
        }
        
        // Same pattern as the islands: each child section is parsed and only entries that parse
        // are stored.
        for (String key : decorationsSection.getKeys(false)) {
            ConfigurationSection decorationSection = decorationsSection.getConfigurationSection(key);
            if (decorationSection != null) {
                DecorationConfig decorationConfig = parseDecorationConfig(key, decorationSection);
                if (decorationConfig != null) {
                    decorations.put(key, decorationConfig);
                }
            }
        }
    }
    
    /**
     * 解析单个装饰配置
     */
    private DecorationConfig parseDecorationConfig(String key, ConfigurationSection section) {
        try {
            int slot = section.getInt("slot", 0);
            String materialName = section.getString("material", "STONE");
            // The default name is a single space.
            String name = section.getString("name", " ");
            List<String> lore = section.getStringList("lore");
            
            Material material = Material.valueOf(materialName.toUpperCase());
            
            return new DecorationConfig(key, slot, material, name, lore);
            
        } catch (Exception e) {
            LogManager.warning(Lang.t ("log-decoration-parse-failed")
                .replace("{key}", key)
                .replace("{error}", e.getMessage()));
            return null;
        }
    }
    
    /**
     * 创建默认岛屿配置
     */
    private void createDefaultIslands() {
        // The defaults take slots 10, 11 and 12 and cost nothing; each lore has a type line, a
        // description, a blank separator and a click prompt. List.of returns a list that cannot be
        // changed.
        islands.put("normal", new IslandConfig("normal", 10, Material.GRASS_BLOCK, 
            Lang.t ("island-normal-name"), 
            List.of(Lang.t ("island-normal-lore-type"), Lang.t ("island-normal-lore-desc"), "", Lang.t ("island-click-select")), 
            "normal", null, null, 0.0));
        islands.put("desert", new IslandConfig("desert", 11, Material.SAND, 
            Lang.t ("island-desert-name"), 
            List.of(Lang.t ("island-desert-lore-type"), Lang.t ("island-desert-lore-desc"), "", Lang.t ("island-click-select")), 
            "desert", null, null, 0.0));
        islands.put("mycel", new IslandConfig("mycel", 12, Material.MYCELIUM, 
            Lang.t ("island-mycel-name"), 
            List.of(Lang.t ("island-mycel-lore-type"), Lang.t ("island-mycel-lore-desc"), "", Lang.t ("island-click-select")), 
            "mycel", null, null, 0.0));
    }
    
    /**
     * 创建默认装饰配置
     */
    private void createDefaultDecorations() {
        // The default filler uses slot -1 and an empty lore list, so its createItemStack sets no
        // lore.
        decorations.put("filler", new DecorationConfig("filler", -1, Material.BLACK_STAINED_GLASS_PANE, " ", new ArrayList<>()));
    }
    
    // ==================== Getters ====================
    
    public String getGuiTitle() { return guiTitle; }
    public int getGuiSize() { return guiSize; }
    public int getIslandSpacingX() { return islandSpacingX; }
    public int getIslandSpacingZ() { return islandSpacingZ; }
    public int getBoundaryChunksRadius() { return boundaryChunksRadius; }
    public int getBarrierHeight() { return barrierHeight; }
    /**
     * Returns the live map, so callers see the entries replaced by reload.
     */
    public Map<String, IslandConfig> getIslands() { return islands; }
    /**
     * Null for a key that is not configured.
     */
    public IslandConfig getIsland(String key) { return islands.get(key); }
    
    /**
     * 获取岛屿的末地版本名称
     */
    public String getIslandEndVersion(String islandKey) {
        IslandConfig island = islands.get(islandKey);
        // Returns null both for an unknown island and for one with no end entry.
        return island != null ? island.getEnd() : null;
    }
    
    /**
     * 获取岛屿的下界版本名称
     */
    public String getIslandNetherVersion(String islandKey) {
        IslandConfig island = islands.get(islandKey);
        return island != null ? island.getNether() : null;
    }

    /**
     * 检查岛屿是否配置了末地版本
     */
    public boolean hasEndVersion(String islandKey) {
        // True only when the island exists and has an end schematic set.
        return getIslandEndVersion(islandKey) != null;
    }

    /**
     * 检查岛屿是否配置了下界版本
     */
    public boolean hasNetherVersion(String islandKey) {
        return getIslandNetherVersion(islandKey) != null;
    }
    
    public Map<String, DecorationConfig> getDecorations() { return decorations; }
    /**
     * Looks up the decoration keyed filler; it is null if the decorations section defines none
     * under that name.
     */
    public DecorationConfig getFiller() { return decorations.get("filler"); }
    
    /**
     * 重新加载配置
     */
    public void reload() {
        // Re-reads the file through the same path the constructor used, into emptied maps so
        // that entries removed from the file are gone.
        islands.clear();
        decorations.clear();
        loadConfig();
    }
    
    /**
     * 岛屿配置数据类
     */
    public static class IslandConfig {
        private final String key;
        private final int slot;
        private final Material material;
        private final String name;
        private final List<String> lore;
        private final String schematic;
        private final String nether;
        private final String end;
        private final double price;
        
        /**
         * lore is stored as the reference passed in.
         */
        public IslandConfig(String key, int slot, Material material, String name, List<String> lore, String schematic, String nether, String end, double price) {
            this.key = key;
            this.slot = slot;
            this.material = material;
            this.name = name;
            this.lore = lore;
            this.schematic = schematic;
            this.nether = nether;
            this.end = end;
            this.price = price;
        }
        
        // Getters
        public String getKey() { return key; }
        public int getSlot() { return slot; }
        public Material getMaterial() { return material; }
        public String getName() { return name; }
        public List<String> getLore() { return lore; }
        public String getSchematic() { return schematic; }
        public String getNether() { return nether; }
        public String getEnd() { return end; }
        public double getPrice() { return price; }
        
        /**
         * 创建物品堆叠
         */
        public ItemStack createItemStack() {
            ItemStack item = new ItemStack(material);
            ItemMeta meta = item.getItemMeta();
            // getItemMeta can return null, for example for air; the item is then returned without
            // a name or lore.
            if (meta != null) {
                meta.setDisplayName(name);
                if (lore != null && !lore.isEmpty()) {
                    // Copied before the price line is added, so the stored lore is left unchanged;
                    // an in-place add on the List.of defaults would throw.
                    List<String> out = new ArrayList<>(lore);
                    // A price of zero or less shows the free text; otherwise Locale.US gives a dot
                    // decimal, so 1500 prints as 1500.00.
                    out.add(price <= 0 ? Lang.t ("item-price-free") : Lang.t ("item-price").replace("{price}", String.format(Locale.US, "%.2f", price)));
                    meta.setLore(out);
                } else {
                    // With no lore at all, the price line becomes the only lore line.
                    meta.setLore(Arrays.asList(price <= 0 ? Lang.t ("item-price-free") : Lang.t ("item-price").replace("{price}", String.format(Locale.US, "%.2f", price))));
                }
                item.setItemMeta(meta);
            }
            return item;
        }
    }
    
    /**
     * 装饰配置数据类
     */
    public static class DecorationConfig {
        private final String key;
        private final int slot;
        private final Material material;
        private final String name;
        private final List<String> lore;
        
        /**
         * Stores the arguments as given; the constructor does no validation.
         */
        public DecorationConfig(String key, int slot, Material material, String name, List<String> lore) {
            this.key = key;
            this.slot = slot;
            this.material = material;
            this.name = name;
            this.lore = lore;
        }
        
        // Getters
        public String getKey() { return key; }
        public int getSlot() { return slot; }
        public Material getMaterial() { return material; }
        public String getName() { return name; }
        public List<String> getLore() { return lore; }
        
        /**
         * 创建物品堆叠
         */
        public ItemStack createItemStack() {
            ItemStack item = new ItemStack(material);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(name);
                // An empty lore list leaves the item without any lore.
                if (!lore.isEmpty()) {
                    meta.setLore(lore);
                }
                item.setItemMeta(meta);
            }
            return item;
        }
    }
}
