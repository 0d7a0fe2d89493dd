/*
 * Exposes the PVP feature's settings from PVP.yml as typed getters with built-in defaults. reload
 * makes sure the data folder exists, copies the bundled file if it is absent, loads it, and falls
 * back to an empty configuration on any failure. Each getter reads cfg at call time rather than
 * caching, so values change as soon as reload has run. Several getters clamp the value to a floor,
 * and a few take their default from another setting.
 */
package org.zalrano.ZalraNoIsland.config;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;

public class PvpConfig {
    private final ZalraNoIsland plugin;
    private FileConfiguration cfg;
    /**
     * reload runs in the constructor, so cfg is set before any getter can be called.
     */
    public PvpConfig(ZalraNoIsland plugin) { this.plugin = plugin; reload(); }
    public void reload() {
        try {
            java.io.File dataFolder = plugin.getDataFolder();
            // Creating the folder first gives the bundled file a place to be written.
            if (!dataFolder.exists()) dataFolder.mkdirs();
            java.io.File file = new java.io.File(dataFolder, "PVP.yml");
            if (!file.exists()) {
                // A failed copy is ignored on its own, so loading still proceeds with whatever
                // file exists.
                try { plugin.saveResource("PVP.yml", false); } catch (Throwable ignored) {}
            }
            cfg = YamlConfiguration.loadConfiguration(file);
        } catch (Throwable t) {
            cfg = new YamlConfiguration();
        }
    }

    public boolean isEnabled() { return cfg.getBoolean("enabled", true); }
    public String getSchematicPath() { return cfg.getString("schematic", "schematics/pvp/小空岛.schematic"); }
    /**
     * Clamped to at least 1, so 0 or a negative value still gives one instance.
     */
    public int getInstances() { return Math.max(1, cfg.getInt("instances", 2)); }
    public String getWorldNamePrefix() { return cfg.getString("world.name_prefix", "zalranoPvP"); }
    /**
     * Only the word void, in any letter case, selects the void generator; any other value makes
     * this false.
     */
    public boolean isVoidGenerator() { return "void".equalsIgnoreCase(cfg.getString("world.generator", "void")); }

    // GameRules
    public boolean getGameRuleKeepInventory() { return cfg.getBoolean("world.gamerules.keepInventory", false); }
    public boolean getGameRuleDoMobSpawning() { return cfg.getBoolean("world.gamerules.doMobSpawning", false); }
    public boolean getGameRuleDoDaylightCycle() { return cfg.getBoolean("world.gamerules.doDaylightCycle", true); }
    public boolean getGameRuleDoWeatherCycle() { return cfg.getBoolean("world.gamerules.doWeatherCycle", true); }
    public boolean getGameRuleFallDamage() { return cfg.getBoolean("world.gamerules.fallDamage", true); }

    /**
     * At least 2 players; a configured 1 becomes 2.
     */
    public int getMatchMaxPlayers() { return Math.max(2, cfg.getInt("match.max_players", 2)); }
    public boolean isMatchAutoStart() { return cfg.getBoolean("match.auto_start", true); }
    public boolean isDeathDrop() { return cfg.getBoolean("match.death_drop", true); }
    public boolean isClearOnEnd() { return cfg.getBoolean("match.clear_on_end", true); }
    public int getEndDelaySeconds() { return Math.max(1, cfg.getInt("match.end_delay_seconds", 10)); }
    /**
     * The default follows the end delay, capped at 3: an end delay of 10 gives 3 and an end delay
     * of 2 gives 2, while an explicit value below 0 becomes 0.
     */
    public int getWinEndDelaySeconds() { return Math.max(0, cfg.getInt("match.win_end_delay_seconds", Math.min(3, getEndDelaySeconds()))); }
    public boolean isFireworksOnWin() { return cfg.getBoolean("match.fireworks_on_win", true); }
    public boolean isBetEnabled() { return cfg.getBoolean("match.bet.enabled", true); }
    /**
     * A negative bet amount is returned as 0.
     */
    public double getBetAmount() { return Math.max(0.0D, cfg.getDouble("match.bet.amount", 0.0D)); }
    public boolean isBetRandomEnabled() { return cfg.getBoolean("match.bet.random.enabled", false); }
    public double getBetMinAmount() { return Math.max(0.0D, cfg.getDouble("match.bet.random.min", 0.0D)); }
    /**
     * With no max set, it defaults to the min amount, so a range with only a min is a fixed bet; a
     * max below the min is returned as is.
     */
    public double getBetMaxAmount() { return Math.max(0.0D, cfg.getDouble("match.bet.random.max", Math.max(0.0D, getBetMinAmount()))); }
    public boolean isTitleEnabled() { return cfg.getBoolean("match.title.enabled", true); }
    public String getTitleText() { return cfg.getString("match.title.text", "§6§l胜利！"); }
    public String getTitleSubtitle() { return cfg.getString("match.title.subtitle", "§e你赢得了本场PVP"); }
    /**
     * The three title timings are each floored at 0.
     */
    public int getTitleFadeIn() { return Math.max(0, cfg.getInt("match.title.fadein", 10)); }
    public int getTitleStay() { return Math.max(0, cfg.getInt("match.title.stay", 60)); }
    public int getTitleFadeOut() { return Math.max(0, cfg.getInt("match.title.fadeout", 10)); }

    // Spawn search settings
    public String getSpawnMode() { return cfg.getString("spawn.mode", "furthest_land"); }
    /**
     * Floored at 8 blocks, while the min and max Y below are neither clamped nor ordered.
     */
    public int getSpawnSearchRadius() { return Math.max(8, cfg.getInt("spawn.search.radius_blocks", 48)); }
    public int getSpawnSearchMinY() { return cfg.getInt("spawn.search.min_y", 50); }
    public int getSpawnSearchMaxY() { return cfg.getInt("spawn.search.max_y", 150); }
    public int getSpawnYOffset() { return cfg.getInt("spawn.y_offset", 1); }

    // Modes
    public boolean modeOwnGearEnabled() { return cfg.getBoolean("modes.own_gear.enabled", true); }
    public String modeOwnGearDisplay() { return cfg.getString("modes.own_gear.display", "§a自带装备"); }
    public boolean modeGeneratedEnabled() { return cfg.getBoolean("modes.generated_gear.enabled", true); }
    public String modeGeneratedDisplay() { return cfg.getString("modes.generated_gear.display", "§b系统装备"); }

    // Kit
    public java.util.List<String> generatedKitItems() { return cfg.getStringList("modes.generated_gear.kit.items"); }
    public String generatedKitHelmet() { return cfg.getString("modes.generated_gear.kit.armor.helmet", "IRON_HELMET"); }
    public String generatedKitChest() { return cfg.getString("modes.generated_gear.kit.armor.chestplate", "IRON_CHESTPLATE"); }
    public String generatedKitLegs() { return cfg.getString("modes.generated_gear.kit.armor.leggings", "IRON_LEGGINGS"); }
    public String generatedKitBoots() { return cfg.getString("modes.generated_gear.kit.armor.boots", "IRON_BOOTS"); }
}
