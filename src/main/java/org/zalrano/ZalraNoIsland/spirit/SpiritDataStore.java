/*
 * Keeps each owner's spirit state in a YAML file in the plugin data folder, keyed by owner UUID
 * with sub-keys for level, count, summon and recall times, mode, follow target and hover height.
 * The file is read once in the constructor; getters read only that in-memory copy and return
 * defaults for absent keys, while every setter updates it and then rewrites the whole file at
 * once.
 */
package org.zalrano.ZalraNoIsland.spirit;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;

/**
 * 灵核数据存储：保存每位玩家的等级、持有数量、上次放出/回收时间、模式、跟随目标与悬停高度
 * 文件：插件数据目录下的 spirit_data.yml
 */
public class SpiritDataStore {
    private final ZalraNoIsland plugin;
    private final File file;
    private final FileConfiguration cfg;

    public enum Mode { FOLLOW, FLOAT, HOLD }

    public SpiritDataStore(ZalraNoIsland plugin) {
        this.plugin = plugin;
        // The folder is created first so that later saves have a directory to write into.
        if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
        this.file = new File(plugin.getDataFolder(), "spirit_data.yml");
        this.cfg = YamlConfiguration.loadConfiguration(file);
    }

    /** 获取玩家的灵核等级（默认 1） */
    public int getLevel(UUID owner) {
        return cfg.getInt(owner + ".level", 1);
    }

    /** 设置玩家的灵核等级（最小为 1） */
    public void setLevel(UUID owner, int level) {
        // Levels below 1 are stored as 1, so setLevel(id, 0) saves 1, which matches the read
        // default.
        cfg.set(owner + ".level", Math.max(1, level));
        saveQuiet();
    }

    /** 获取当前持有的灵核数量 */
    public int getCount(UUID owner) {
        return cfg.getInt(owner + ".count", 0);
    }

    /** 设置持有数量（负数将被重置为0） */
    public void setCount(UUID owner, int count) {
        cfg.set(owner + ".count", Math.max(0, count));
        saveQuiet();
    }

    /** 上次放出时间（毫秒） */
    public long getLastSummonMillis(UUID owner) {
        return cfg.getLong(owner + ".lastSummon", 0L);
    }

    /** 设置上次放出时间（毫秒） */
    public void setLastSummonMillis(UUID owner, long millis) {
        // A negative time is stored as 0, the same value an owner with no recorded summon reads
        // back.
        cfg.set(owner + ".lastSummon", Math.max(0L, millis));
        saveQuiet();
    }

    /** 上次回收时间（毫秒） */
    public long getLastRecallMillis(UUID owner) {
        return cfg.getLong(owner + ".lastRecall", 0L);
    }

    /** 设置上次回收时间（毫秒） */
    public void setLastRecallMillis(UUID owner, long millis) {
        cfg.set(owner + ".lastRecall", Math.max(0L, millis));
        saveQuiet();
    }

    /** 获取灵核行为模式（默认 FOLLOW） */
    public Mode getMode(UUID owner) {
        String s = cfg.getString(owner + ".mode", Mode.FOLLOW.name());
        // An unknown or misspelled stored name falls back to FOLLOW instead of throwing.
        try { return Mode.valueOf(s); } catch (Throwable ignored) { return Mode.FOLLOW; }
    }

    /** 设置灵核行为模式 */
    public void setMode(UUID owner, Mode mode) {
        cfg.set(owner + ".mode", mode.name());
        saveQuiet();
    }

    /**
     * 读取指定玩家的跟随目标，如果未设置则返回 null
     */
    public UUID getFollowTarget(UUID owner) {
        String val = cfg.getString(owner + ".follow", null);
        // A malformed stored UUID reads as null, the same as an unset target.
        try { return val != null ? UUID.fromString(val) : null; } catch (Throwable ignored) { return null; }
    }

    /** 设置跟随目标（null 表示清除） */
    public void setFollowTarget(UUID owner, UUID target) {
        cfg.set(owner + ".follow", target != null ? target.toString() : null);
        saveQuiet();
    }

    /**
     * 读取固定悬停 Y，null 表示未设置
     */
    public Integer getFixedHoverY(UUID owner) {
        try {
            String path = owner + ".hoverY";
            // The contains check tells an unset height apart from a stored 0, since getInt returns
            // 0 for both.
            if (!cfg.contains(path)) return null;
            return cfg.getInt(path);
        } catch (Throwable t) {
            return null;
        }
    }

    /** 设置固定悬停 Y；null 表示清除 */
    public void setFixedHoverY(UUID owner, Integer y) {
        cfg.set(owner + ".hoverY", y);
        saveQuiet();
    }

    private void saveQuiet() {
        // A failed save is dropped silently, so the change exists only in memory until a later
        // save succeeds.
        try { cfg.save(file); } catch (IOException ignored) {}
    }
}
