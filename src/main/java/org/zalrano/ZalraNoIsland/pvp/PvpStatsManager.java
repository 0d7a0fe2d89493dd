/*
 * Keeps per-player PvP counters in pvp-stats.yml under the plugin data folder, loaded into memory
 * by reload and written back only when save is called. Each counter lives at players.<uuid>.<key>,
 * and each add method reads the current value through its getter, so all of them share the same
 * clamping.
 */
package org.zalrano.ZalraNoIsland.pvp;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.log.LogManager;

public class PvpStatsManager {
    private final ZalraNoIsland plugin;
    private final File file;
    private FileConfiguration cfg;

    public PvpStatsManager(ZalraNoIsland plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "pvp-stats.yml");
        reload();
    }

    public void reload() {
        try {
            if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
            // Creation errors are swallowed so loading still proceeds.
            if (!file.exists()) file.createNewFile();
        } catch (IOException ignored) {}
        cfg = YamlConfiguration.loadConfiguration(file);
    }

    public void save() {
        try { cfg.save(file); } catch (IOException e) { LogManager.error(Lang.t("log-pvp-stats-save-failed").replace("{error}", String.valueOf(e.getMessage()))); }
    }

    private String path(UUID id, String key) {
        return "players." + id.toString() + "." + key;
    }

    /**
     * A missing key reads as 0, and a negative stored value is clamped to 0, so a stored -3 reads
     * as 0.
     */
    public int getWins(UUID id) { return Math.max(0, cfg.getInt(path(id, "wins"), 0)); }
    public int getLosses(UUID id) { return Math.max(0, cfg.getInt(path(id, "losses"), 0)); }
    public int getKills(UUID id) { return Math.max(0, cfg.getInt(path(id, "kills"), 0)); }
    public int getDeaths(UUID id) { return Math.max(0, cfg.getInt(path(id, "deaths"), 0)); }

    /**
     * Changes only the in-memory config: a stored -3 becomes 1, not -2, and nothing reaches disk
     * until save runs.
     */
    public void addWin(UUID id) { cfg.set(path(id, "wins"), getWins(id) + 1); }
    public void addLoss(UUID id) { cfg.set(path(id, "losses"), getLosses(id) + 1); }
    public void addKill(UUID id) { cfg.set(path(id, "kills"), getKills(id) + 1); }
    public void addDeath(UUID id) { cfg.set(path(id, "deaths"), getDeaths(id) + 1); }
}
