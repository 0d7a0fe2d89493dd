/*
 * Keeps the set of player UUIDs with admin bypass on, mirrored in the bypass list of
 * admin-bypass.yml. reload rebuilds the in-memory set from the file, and any change through
 * setBypassing or toggle that alters the set is written back at once by save.
 */
package org.zalrano.ZalraNoIsland.register;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.log.LogManager;

public class AdminBypassManager {
    private final ZalraNoIsland plugin;
    private final File file;
    private FileConfiguration cfg;
    /**
     * This set is what save writes, and each save overwrites the config's bypass list from it.
     */
    private final Set<UUID> enabled = new HashSet<>();

    public AdminBypassManager(ZalraNoIsland plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "admin-bypass.yml");
        reload();
    }

    public void reload() {
        try { if (!file.getParentFile().exists()) file.getParentFile().mkdirs(); if (!file.exists()) file.createNewFile(); } catch (IOException ignored) {}
        this.cfg = YamlConfiguration.loadConfiguration(file);
        // Cleared first, so the file replaces the set instead of merging with it.
        enabled.clear();
        List<String> list = cfg.getStringList("bypass");
        if (list != null) {
            for (String s : list) {
                // An entry that is not a valid UUID string is skipped without stopping the rest,
                // and it disappears from the file on the next save.
                try { enabled.add(UUID.fromString(s)); } catch (Throwable ignored) {}
            }
        }
    }

    public void save() {
        List<String> list = new ArrayList<>();
        for (UUID u : enabled) list.add(u.toString());
        cfg.set("bypass", list);
        try { cfg.save(file); } catch (IOException e) { LogManager.error(Lang.t("log-admin-bypass-save-failed").replace("{error}", String.valueOf(e.getMessage()))); }
    }

    public boolean isBypassing(UUID uid) {
        return uid != null && enabled.contains(uid);
    }

    public boolean setBypassing(UUID uid, boolean on) {
        if (uid == null) return false;
        boolean changed;
        if (on) changed = enabled.add(uid); else changed = enabled.remove(uid);
        if (changed) save();
        // Returns the requested state, not whether anything changed, and the file is saved only
        // when the set changed, so repeating the same call does no disk write.
        return on;
    }

    public boolean toggle(UUID uid) {
        if (uid == null) return false;
        // Flips the current membership: a player not in the set becomes bypassing and true is
        // returned.
        boolean on = !enabled.contains(uid);
        setBypassing(uid, on);
        return on;
    }
}
