/*
 * Keeps one SQLite connection to a database file in the plugin data folder and offers typed read
 * and write helpers for islands, members, settings, effects, daily counters, boss state,
 * professions and talents, all built on executeQuery and executeUpdate. initialize must run first:
 * it opens the connection, creates or migrates every table and then completes the ready future
 * that waitForConnection blocks on. An island is keyed by its owner's player UUID, so each
 * island_uuid column holds the same value as player_islands.player_uuid. Two in-memory maps cache
 * island lookups per player and are kept in step only by the island methods at the end.
 * Asynchronous updates run on one daemon thread, which close lets finish before it closes the
 * connection.
 */
package org.zalrano.ZalraNoIsland.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.log.LogManager;

/**
 * 古月神岛 - 数据库管理器
 * 管理SQLite数据库连接和操作
 */
public class DatabaseManager {

    /**
     * Completed only after the tables exist, so waitForConnection returns only once the schema is
     * usable. If initialize fails, it is failed with that error.
     */
    private final CompletableFuture<Void> ready = new CompletableFuture<>();

    private final ZalraNoIsland plugin;
    /**
     * The one connection used by every query and update, including those run on the executor
     * thread. It is null until initialize opens it, so any data call made before then fails with a
     * NullPointerException.
     */
    private Connection connection;
    /**
     * Set to true as soon as the connection opens, before the tables are built, and set back to
     * false only when close succeeds.
     */
    private boolean isConnected = false;
    // 数据库单线程执行器（守护线程）
    private final java.util.concurrent.ExecutorService dbExecutor = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
        // The fixed thread name makes async database work easy to find in thread dumps.
        Thread t = new Thread(r, "ZalraNoIsland-DB");
        // As a daemon thread, the executor cannot keep the JVM alive if close is never called.
        t.setDaemon(true);
        return t;
    });
    
    // 缓存
    private final ConcurrentMap<UUID, Boolean> hasIslandCache = new ConcurrentHashMap<>();
    /**
     * Like hasIslandCache above, it has no size limit or expiry. Entries change only through the
     * island methods in this class, so a write to player_islands that bypasses them leaves stale
     * entries behind.
     */
    private final ConcurrentMap<UUID, PlayerIslandData> playerIslandCache = new ConcurrentHashMap<>();
    
    /**
     * Only stores the plugin reference. No file or connection is opened until initialize runs.
     */
    public DatabaseManager(ZalraNoIsland plugin) {
        this.plugin = plugin;
    }
    
    /**
     * 初始化数据库连接
     */
    public boolean initialize() {
        // Every failure from folder creation through table creation lands in the catch below. That
        // catch fails the ready future and returns false instead of throwing.
        try {
            // 确保数据目录存在
            File dataFolder = plugin.getDataFolder();
            // mkdirs also creates any missing parent folders.
            if (!dataFolder.exists()) {
                dataFolder.mkdirs();
            }
            
            // 数据库文件路径
            File databaseFile = new File(dataFolder, "zalrano_islands.db");
            // Backslashes are turned into forward slashes so a Windows path still forms a valid
            // jdbc:sqlite: URL. For example, a path written as C:\data\zalrano_islands.db becomes
            // C:/data/zalrano_islands.db.
            String jdbcUrl = "jdbc:sqlite:" + databaseFile.getAbsolutePath().replace("\\", "/");
            
            // 加载SQLite驱动
            Class.forName("org.sqlite.JDBC");
            
            // 建立连接
            connection = DriverManager.getConnection(jdbcUrl);
            isConnected = true;
            
            // 创建表结构
            createTables();
            ready.complete(null);
            
            LogManager.detail(Lang.t("log-db-connection-success"));
            return true;
            
        } catch (Exception e) {
            // Failing the future wakes any thread waiting in waitForConnection with this same
            // exception, so a failed start cannot leave waiters blocked forever.
            ready.completeExceptionally(e);
            LogManager.error(Lang.t("log-db-connection-failed").replace("{error}", e.getMessage()));
            return false;
        }
    }
    
    /**
     * 创建必要的数据库表
     */
    private void createTables() throws SQLException {
        // Every CREATE here uses IF NOT EXISTS, so it runs on each start without touching existing
        // data. The UNIQUE player_uuid constraint is what lets the INSERT OR REPLACE in
        // savePlayerIsland overwrite a player's row instead of adding a second one.
        String createIslandsTable = """
            CREATE TABLE IF NOT EXISTS player_islands (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                player_uuid TEXT UNIQUE NOT NULL,
                player_name TEXT NOT NULL,
                world_name TEXT NOT NULL,
                island_type TEXT NOT NULL,
                spawn_x INTEGER NOT NULL,
                spawn_y INTEGER NOT NULL,
                spawn_z INTEGER NOT NULL,
                created_time BIGINT NOT NULL,
                last_visit_time BIGINT NOT NULL,
                island_level INTEGER DEFAULT 0,
                island_exp BIGINT DEFAULT 0
            )
            """;
        
        // Within this class this table is only cleared by deletePlayerIsland. Nothing here reads
        // or writes it.
        String createInventoriesTable = """
            CREATE TABLE IF NOT EXISTS player_inventories (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                player_uuid TEXT UNIQUE NOT NULL,
                inventory_data TEXT NOT NULL,
                armor_data TEXT NOT NULL,
                offhand_data TEXT,
                last_save_time BIGINT NOT NULL
            )
            """;
        
        // UNIQUE(island_uuid, player_uuid) lets addIslandMember overwrite a player's row for the
        // same island. The same player can still hold rows on several islands.
        String createMembersTable = """
            CREATE TABLE IF NOT EXISTS island_members (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                island_uuid TEXT NOT NULL,
                player_uuid TEXT NOT NULL,
                player_name TEXT NOT NULL,
                role TEXT NOT NULL,
                join_time BIGINT NOT NULL,
                UNIQUE(island_uuid, player_uuid)
            )
            """;
        
        // Booleans are stored as 0 or 1. UNIQUE island_uuid keeps one settings row per island,
        // which the INSERT OR REPLACE in saveIslandSettings depends on.
        String createSettingsTable = """
            CREATE TABLE IF NOT EXISTS island_settings (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                island_uuid TEXT UNIQUE NOT NULL,
                pvp_enabled BOOLEAN DEFAULT 0,
                mob_spawning BOOLEAN DEFAULT 1,
                weather_enabled BOOLEAN DEFAULT 1,
                time_locked BOOLEAN DEFAULT 0,
                locked_time INTEGER DEFAULT 0,
                visitor_pvp_allowed BOOLEAN DEFAULT 0,
                visitor_container_allowed BOOLEAN DEFAULT 0,
                visitor_block_allowed BOOLEAN DEFAULT 0,
                island_biome TEXT DEFAULT 'PLAINS',
                explosion_protection BOOLEAN DEFAULT 1,
                fire_spread BOOLEAN DEFAULT 0,
                fluid_flow BOOLEAN DEFAULT 0,
                redstone_interact BOOLEAN DEFAULT 1,
                visitor_door_button_allowed BOOLEAN DEFAULT 0,
                vehicle_allowed BOOLEAN DEFAULT 0,
                pickup_protect BOOLEAN DEFAULT 0,
                mob_griefing BOOLEAN DEFAULT 0,
                island_locked BOOLEAN DEFAULT 0,
                barrier_color TEXT DEFAULT 'WHITE'
            )
            """;
        
        // Apart from this CREATE, the class only deletes from this table, in deletePlayerIsland.
        String createStatsTable = """
            CREATE TABLE IF NOT EXISTS island_stats (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                island_uuid TEXT UNIQUE NOT NULL,
                blocks_placed BIGINT DEFAULT 0,
                blocks_broken BIGINT DEFAULT 0,
                mobs_killed BIGINT DEFAULT 0,
                deaths BIGINT DEFAULT 0,
                play_time BIGINT DEFAULT 0
            )
            """;

        // 岛屿增益表
        String createEffectsTable = """
            CREATE TABLE IF NOT EXISTS island_effects (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                island_uuid TEXT UNIQUE NOT NULL,
                health_level INTEGER DEFAULT 0,
                speed_level INTEGER DEFAULT 0,
                haste_level INTEGER DEFAULT 0,
                strength_level INTEGER DEFAULT 0,
                jump_level INTEGER DEFAULT 0
            )
            """;

        // 岛屿增益临时表
        String createEffectsTempTable = """
            CREATE TABLE IF NOT EXISTS island_effects_temp (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                island_uuid TEXT NOT NULL,
                effect_key TEXT NOT NULL,
                level INTEGER NOT NULL,
                expires_at BIGINT NOT NULL
            )
            """;
        
        // 每日计数表
        String createDailyCountersTable = """
            CREATE TABLE IF NOT EXISTS island_daily_counters (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                island_uuid TEXT NOT NULL,
                counter_key TEXT NOT NULL,
                day_key TEXT NOT NULL,
                count INTEGER NOT NULL,
                UNIQUE(island_uuid, counter_key, day_key)
            )
            """;
        
        // 玩家历史记录表（用于记录累计创建次数）
        String createPlayerHistoryTable = """
            CREATE TABLE IF NOT EXISTS player_history (
                player_uuid TEXT PRIMARY KEY NOT NULL,
                created_count INTEGER DEFAULT 0
            )
            """;

        // 玩家职业表（每玩家一次性选择）
        String createProfessionTable = """
            CREATE TABLE IF NOT EXISTS player_profession (
                player_uuid TEXT PRIMARY KEY NOT NULL,
                profession TEXT NOT NULL
            )
            """;

        // 玩家天赋表（每个玩家一个JSON数据）
        String createPlayerTalentsTable = """
            CREATE TABLE IF NOT EXISTS player_talents (
                player_uuid TEXT PRIMARY KEY NOT NULL,
                data_json TEXT NOT NULL
            )
            """;
        
        // Base tables are created first, then the boss table, the indexes and the column
        // migrations. The ALTER statements must come after the CREATEs, because the tables they
        // change have to exist.
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(createIslandsTable);
            stmt.execute(createInventoriesTable);
            stmt.execute(createMembersTable);
            stmt.execute(createSettingsTable);
            stmt.execute(createStatsTable);
            stmt.execute(createEffectsTable);
            stmt.execute(createEffectsTempTable);
            stmt.execute(createDailyCountersTable);
            stmt.execute(createPlayerHistoryTable);
            stmt.execute(createProfessionTable);
            stmt.execute(createPlayerTalentsTable);
            // The boss table has its own try, so an error here is swallowed and the indexes and
            // migrations below still run.
            try {
                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS island_boss_state (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        island_uuid TEXT NOT NULL,
                        level INTEGER NOT NULL,
                        defeated INTEGER DEFAULT 0,
                        last_kill_time BIGINT DEFAULT 0,
                        cooldown_until BIGINT DEFAULT 0,
                        UNIQUE(island_uuid, level)
                    )
                """);
            } catch (SQLException ignored) { }
            
            // 创建索引
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_player_uuid ON player_islands(player_uuid)");
            // These two member indexes serve the lookups by island in listIslandMemberUuids and by
            // player in getIslandOwnerUuidForMember.
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_island_uuid ON island_members(island_uuid)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_player_uuid_members ON island_members(player_uuid)");
            // Covers exactly the key that getTodayCounter and incrementTodayCounter filter on.
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_daily_island_key_day ON island_daily_counters(island_uuid, counter_key, day_key)");

            // 动态补充 visitor_pvp_allowed 字段（旧表无该字段时兼容）
            try { stmt.execute("ALTER TABLE island_settings ADD COLUMN visitor_pvp_allowed BOOLEAN DEFAULT 0"); } catch (SQLException ignored) {}
            // 动态补充 visitor_container_allowed 字段（旧表无该字段时兼容）
            try { stmt.execute("ALTER TABLE island_settings ADD COLUMN visitor_container_allowed BOOLEAN DEFAULT 0"); } catch (SQLException ignored) {}
            // 动态补充 visitor_block_allowed 字段（旧表无该字段时兼容）
            try { stmt.execute("ALTER TABLE island_settings ADD COLUMN visitor_block_allowed BOOLEAN DEFAULT 0"); } catch (SQLException ignored) {}
            
            // 动态补充更多设置字段（兼容旧数据库）
            try { stmt.execute("ALTER TABLE island_settings ADD COLUMN island_biome TEXT DEFAULT 'PLAINS'"); } catch (SQLException ignored) {}
            // On a freshly created table these columns already exist, so SQLite rejects the ADD
            // COLUMN as a duplicate and the error is ignored. On an older file that lacks a
            // column, it is added and existing rows get its default. Each statement has its own
            // try, so one rejection never skips the rest.
            try { stmt.execute("ALTER TABLE island_settings ADD COLUMN explosion_protection BOOLEAN DEFAULT 1"); } catch (SQLException ignored) {}
            try { stmt.execute("ALTER TABLE island_settings ADD COLUMN fire_spread BOOLEAN DEFAULT 0"); } catch (SQLException ignored) {}
            try { stmt.execute("ALTER TABLE island_settings ADD COLUMN fluid_flow BOOLEAN DEFAULT 1"); } catch (SQLException ignored) {}
            try { stmt.execute("ALTER TABLE island_settings ADD COLUMN redstone_interact BOOLEAN DEFAULT 1"); } catch (SQLException ignored) {}
            try { stmt.execute("ALTER TABLE island_settings ADD COLUMN visitor_door_button_allowed BOOLEAN DEFAULT 0"); } catch (SQLException ignored) {}
            try { stmt.execute("ALTER TABLE island_settings ADD COLUMN vehicle_allowed BOOLEAN DEFAULT 0"); } catch (SQLException ignored) {}
            try { stmt.execute("ALTER TABLE island_settings ADD COLUMN pickup_protect BOOLEAN DEFAULT 0"); } catch (SQLException ignored) {}
            try { stmt.execute("ALTER TABLE island_settings ADD COLUMN mob_griefing BOOLEAN DEFAULT 0"); } catch (SQLException ignored) {}
            try { stmt.execute("ALTER TABLE island_settings ADD COLUMN island_locked BOOLEAN DEFAULT 0"); } catch (SQLException ignored) {}
            try { stmt.execute("ALTER TABLE island_settings ADD COLUMN barrier_color TEXT DEFAULT 'WHITE'"); } catch (SQLException ignored) {}

            // 兼容旧增益表：新增各项等级字段
            try { stmt.execute("ALTER TABLE island_effects ADD COLUMN health_level INTEGER DEFAULT 0"); } catch (SQLException ignored) {}
            // Same pattern for effect levels: a duplicate column is ignored, and a missing one is
            // added with default 0.
            try { stmt.execute("ALTER TABLE island_effects ADD COLUMN speed_level INTEGER DEFAULT 0"); } catch (SQLException ignored) {}
            try { stmt.execute("ALTER TABLE island_effects ADD COLUMN haste_level INTEGER DEFAULT 0"); } catch (SQLException ignored) {}
            try { stmt.execute("ALTER TABLE island_effects ADD COLUMN strength_level INTEGER DEFAULT 0"); } catch (SQLException ignored) {}
            try { stmt.execute("ALTER TABLE island_effects ADD COLUMN jump_level INTEGER DEFAULT 0"); } catch (SQLException ignored) {}
            
            // Reached only if no unguarded statement threw. Otherwise the SQLException goes up to
            // initialize.
            LogManager.detail(Lang.t("log-db-tables-created"));
        }
    }

    // Boss state helpers
    public boolean isBossDefeated(UUID islandUuid, int level) {
        // Returns false when there is no row or when the query fails. defeated is read as an
        // integer, and any nonzero value counts as defeated.
        try (ResultSet rs = executeQuery("SELECT defeated FROM island_boss_state WHERE island_uuid=? AND level=? LIMIT 1", islandUuid.toString(), level)) {
            if (rs.next()) return rs.getInt(1) != 0;
        } catch (SQLException ignored) { }
        return false;
    }

    /**
     * Returns null when no row exists, so a caller can tell an island that never fought this level
     * apart from a stored cooldown of 0.
     */
    public Long getBossCooldownUntil(UUID islandUuid, int level) {
        try (ResultSet rs = executeQuery("SELECT cooldown_until FROM island_boss_state WHERE island_uuid=? AND level=? LIMIT 1", islandUuid.toString(), level)) {
            if (rs.next()) return rs.getLong(1);
        } catch (SQLException ignored) { }
        return null;
    }

    /**
     * The first kill inserts the row. Later kills hit the UNIQUE(island_uuid, level) conflict and
     * overwrite defeated, last_kill_time and cooldown_until with the new values from excluded.
     * last_kill_time is always the current time, while cooldownUntil is stored exactly as the
     * caller passes it.
     */
    public boolean setBossDefeated(UUID islandUuid, int level, long cooldownUntil) {
        try {
            int updated = executeUpdate("""
                INSERT INTO island_boss_state(island_uuid, level, defeated, last_kill_time, cooldown_until)
                VALUES(?, ?, 1, ?, ?)
                ON CONFLICT(island_uuid, level) DO UPDATE SET defeated=1, last_kill_time=excluded.last_kill_time, cooldown_until=excluded.cooldown_until
            """, islandUuid.toString(), level, System.currentTimeMillis(), cooldownUntil);
            // SQLite reports one changed row on both the insert path and the update path, so a
            // successful call returns true either way.
            return updated > 0;
        } catch (SQLException e) {
            return false;
        }
    }

    // Profession and Talents APIs
    public String getPlayerProfession(UUID playerUuid) {
        // Returns null both when the player has not chosen a profession and when the query fails.
        // The failure is logged.
        try (ResultSet rs = executeQuery("SELECT profession FROM player_profession WHERE player_uuid = ? LIMIT 1", playerUuid.toString())) {
            if (rs.next()) return rs.getString(1);
        } catch (SQLException e) {
            LogManager.error("Query profession failed: " + e.getMessage());
        }
        return null;
    }

    /**
     * player_uuid is the primary key, so an existing row makes INSERT OR IGNORE change 0 rows. A
     * false result therefore means either that a profession was already chosen or that the
     * statement failed.
     */
    public boolean setPlayerProfessionOnce(UUID playerUuid, String profession) {
        try {
            // 仅当不存在时才写入
            int updated = executeUpdate("INSERT OR IGNORE INTO player_profession (player_uuid, profession) VALUES (?, ?)", playerUuid.toString(), profession);
            return updated > 0;
        } catch (SQLException e) {
            LogManager.error("Set profession failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * REPLACE removes any existing row for the player first, so this overwrites a previous choice
     * that setPlayerProfessionOnce would have kept.
     */
    public boolean adminSetPlayerProfession(UUID playerUuid, String profession) {
        try {
            int updated = executeUpdate("INSERT OR REPLACE INTO player_profession (player_uuid, profession) VALUES (?, ?)", playerUuid.toString(), profession);
            return updated > 0;
        } catch (SQLException e) {
            LogManager.error("Admin set profession failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Runs two separate deletes with no transaction around them, and returns true even if the
     * player had no rows. If the first delete succeeds and the second throws, the profession is
     * gone but the talents remain, and the method returns false.
     */
    public boolean adminResetProfessionAndTalents(UUID playerUuid) {
        try {
            executeUpdate("DELETE FROM player_profession WHERE player_uuid = ?", playerUuid.toString());
            executeUpdate("DELETE FROM player_talents WHERE player_uuid = ?", playerUuid.toString());
            return true;
        } catch (SQLException e) {
            LogManager.error("Admin reset profession/talents failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Never returns null; the map is a fresh, mutable HashMap. A missing row, empty JSON or JSON
     * that fails to parse all give an empty map. For example, a stored {"mining":2} gives
     * mining=2.
     */
    public java.util.Map<String, Integer> getPlayerTalents(UUID playerUuid) {
        java.util.Map<String, Integer> map = new java.util.HashMap<>();
        try (ResultSet rs = executeQuery("SELECT data_json FROM player_talents WHERE player_uuid = ? LIMIT 1", playerUuid.toString())) {
            if (rs.next()) {
                String json = rs.getString(1);
                if (json != null && !json.isEmpty()) {
                    try {
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        // The TypeToken gives Gson the full Map<String,Integer> type. Without it,
                        // Gson would parse the numbers as Double values.
                        java.lang.reflect.Type type = new com.google.gson.reflect.TypeToken<java.util.Map<String,Integer>>(){}.getType();
                        java.util.Map<String, Integer> parsed = gson.fromJson(json, type);
                        if (parsed != null) map.putAll(parsed);
                    } catch (Throwable ignored) {}
                }
            }
        } catch (SQLException e) {
            LogManager.error("Read talents failed: " + e.getMessage());
        }
        return map;
    }

    /**
     * The whole map becomes one JSON string and replaces the previous row. Any key left out of the
     * map is dropped from storage.
     */
    public boolean savePlayerTalents(UUID playerUuid, java.util.Map<String, Integer> map) {
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            String json = gson.toJson(map);
            int updated = executeUpdate("INSERT OR REPLACE INTO player_talents (player_uuid, data_json) VALUES (?, ?)", playerUuid.toString(), json);
            return updated > 0;
        } catch (SQLException e) {
            LogManager.error("Save talents failed: " + e.getMessage());
            return false;
        }
    }
    /**
     * 获取玩家历史累计创建次数
     */
    public int getPlayerCreatedCount(UUID playerUuid) {
        // A missing row gives 0, and Math.max turns a negative stored value into 0.
        try (ResultSet rs = executeQuery("SELECT created_count FROM player_history WHERE player_uuid = ?", playerUuid.toString())) {
            if (rs.next()) {
                return Math.max(0, rs.getInt(1));
            }
        } catch (SQLException e) {
            LogManager.error(Lang.t("log-query-created-count-failed").replace("{error}", e.getMessage()));
        }
        return 0;
    }

    /**
     * 将玩家历史累计创建次数 +1
     */
    public boolean incrementPlayerCreatedCount(UUID playerUuid) {
        // Tries the update first and inserts only when no row matched. For example, the first call
        // updates 0 rows and inserts a count of 1, and a later call turns 3 into 4. It returns
        // true whenever neither statement throws.
        try {
            // 尝试更新
            int updated = executeUpdate("UPDATE player_history SET created_count = created_count + 1 WHERE player_uuid = ?", playerUuid.toString());
            if (updated == 0) {
                // 不存在则插入
                executeUpdate("INSERT OR REPLACE INTO player_history (player_uuid, created_count) VALUES (?, ?)", playerUuid.toString(), 1);
            }
            return true;
        } catch (SQLException e) {
            LogManager.error(Lang.t("log-increment-created-count-failed").replace("{error}", e.getMessage()));
            return false;
        }
    }

    /**
     * 岛屿增益数据结构
     */
    public static class IslandEffects {
        /**
         * The int fields start at 0, which matches the column defaults, so a new instance means no
         * effects.
         */
        public int healthLevel;  // 生命
        public int speedLevel;   // 移动
        public int hasteLevel;   // 挖掘
        public int strengthLevel; // 力量
        public int jumpLevel;    // 跳跃
    }

    /**
     * 读取岛屿增益数据
     */
    public IslandEffects getIslandEffects(UUID islandUuid) {
        // IFNULL turns any NULL level into 0. A missing row or a failed query falls through to the
        // all-zero object below, so the result is never null.
        try (ResultSet rs = executeQuery(
            "SELECT IFNULL(health_level,0), IFNULL(speed_level,0), IFNULL(haste_level,0), IFNULL(strength_level,0), IFNULL(jump_level,0) " +
            "FROM island_effects WHERE island_uuid = ?",
            islandUuid.toString())) {
            if (rs.next()) {
                IslandEffects e = new IslandEffects();
                e.healthLevel = rs.getInt(1);
                e.speedLevel = rs.getInt(2);
                e.hasteLevel = rs.getInt(3);
                e.strengthLevel = rs.getInt(4);
                e.jumpLevel = rs.getInt(5);
                return e;
            }
        } catch (SQLException ex) {
            LogManager.error(Lang.t("log-read-effects-failed").replace("{error}", ex.getMessage()));
        }
        // 默认全部关闭
        IslandEffects e = new IslandEffects();
        e.healthLevel = 0;
        e.speedLevel = 0;
        e.hasteLevel = 0;
        e.strengthLevel = 0;
        e.jumpLevel = 0;
        return e;
    }

    /**
     * 保存岛屿增益数据
     */
    public boolean saveIslandEffects(UUID islandUuid, IslandEffects e) {
        try {
            // INSERT OR REPLACE is keyed on the UNIQUE island_uuid, so all five levels are
            // rewritten together. It returns true whatever row count comes back.
            executeUpdate(
                "INSERT OR REPLACE INTO island_effects (island_uuid, health_level, speed_level, haste_level, strength_level, jump_level) " +
                "VALUES (?, ?, ?, ?, ?, ?)",
                islandUuid.toString(), e.healthLevel, e.speedLevel, e.hasteLevel, e.strengthLevel, e.jumpLevel
            );
            return true;
        } catch (SQLException ex) {
            LogManager.error(Lang.t("log-save-effects-failed").replace("{error}", ex.getMessage()));
            return false;
        }
    }

    /**
     * 读取指定岛屿当前仍有效的临时增益（返回最大等级；无则0）
     */
    public int getActiveTempEffectLevel(UUID islandUuid, String effectKey) {
        // Only rows that have not expired are counted. With no match, MAX still returns one row
        // holding NULL, which getInt reads as 0. For example, a level 1 row that is still active
        // and a level 3 row that has expired give 1. Expired rows stay in the table and are only
        // filtered out.
        long now = System.currentTimeMillis();
        try (ResultSet rs = executeQuery("SELECT MAX(level) FROM island_effects_temp WHERE island_uuid = ? AND effect_key = ? AND expires_at > ?", islandUuid.toString(), effectKey, now)) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (SQLException ex) {
            LogManager.error(Lang.t("log-read-temp-effects-failed").replace("{error}", ex.getMessage()));
        }
        return 0;
    }

    /** 读取指定岛屿该临时效果的过期时间（毫秒，取最大过期时间），无则0 */
    public long getTempEffectExpireAt(UUID islandUuid, String effectKey) {
        long now = System.currentTimeMillis();
        // Takes the latest expiry among the active rows. A NULL MAX reads as 0 through getLong,
        // and Math.max keeps the result at 0 or above.
        try (ResultSet rs = executeQuery("SELECT MAX(expires_at) FROM island_effects_temp WHERE island_uuid = ? AND effect_key = ? AND expires_at > ?", islandUuid.toString(), effectKey, now)) {
            if (rs.next()) {
                return Math.max(0, rs.getLong(1));
            }
        } catch (SQLException ex) {
            LogManager.error(Lang.t("log-read-temp-effects-failed").replace("{error}", ex.getMessage()));
        }
        return 0;
    }

    /**
     * 新增临时增益记录
     */
    public boolean addTempEffect(UUID islandUuid, String effectKey, int level, long durationMillis) {
        // The duration has a floor of one second. A duration of 0 or less expires at now plus 1000
        // ms, while 60000 expires at now plus 60000 ms. Each call inserts a new row, so
        // overlapping grants exist side by side and the readers above take the maximum.
        long expiresAt = System.currentTimeMillis() + Math.max(1000L, durationMillis);
        try {
            executeUpdate("INSERT INTO island_effects_temp (island_uuid, effect_key, level, expires_at) VALUES (?, ?, ?, ?)",
                    islandUuid.toString(), effectKey, level, expiresAt);
            return true;
        } catch (SQLException ex) {
            LogManager.error(Lang.t("log-add-temp-effects-failed").replace("{error}", ex.getMessage()));
            return false;
        }
    }
    /**
     * Builds an eight-digit yyyyMMdd key in the default time zone. The fallback uses
     * LocalDate.toString, which has dashes in it, so a counter written under one form is not found
     * under the other.
     */
    private String todayKey() {
        try {
            java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyyMMdd");
            fmt.setTimeZone(java.util.TimeZone.getDefault());
            return fmt.format(new java.util.Date());
        } catch (Throwable t) {
            return String.valueOf(java.time.LocalDate.now());
        }
    }
    
    /**
     * Reads only the row for today's key. Earlier days' rows are ignored, so a counter starts
     * again from 0 at local midnight without anything being deleted.
     */
    public int getTodayCounter(UUID islandUuid, String counterKey) {
        String day = todayKey();
        try (ResultSet rs = executeQuery("SELECT count FROM island_daily_counters WHERE island_uuid = ? AND counter_key = ? AND day_key = ? LIMIT 1",
                islandUuid.toString(), counterKey, day)) {
            if (rs.next()) {
                return Math.max(0, rs.getInt(1));
            }
        } catch (SQLException e) {
            LogManager.error("Read daily counter failed: " + e.getMessage());
        }
        return 0;
    }
    
    /**
     * The first call of a day updates 0 rows and inserts count 1, and the second call raises it to
     * 2. It returns true when either statement changed a row.
     */
    public boolean incrementTodayCounter(UUID islandUuid, String counterKey) {
        String day = todayKey();
        try {
            // 尝试更新
            int updated = executeUpdate("UPDATE island_daily_counters SET count = count + 1 WHERE island_uuid = ? AND counter_key = ? AND day_key = ?",
                    islandUuid.toString(), counterKey, day);
            if (updated == 0) {
                updated = executeUpdate("INSERT OR REPLACE INTO island_daily_counters (island_uuid, counter_key, day_key, count) VALUES (?, ?, ?, ?)",
                        islandUuid.toString(), counterKey, day, 1);
            }
            return updated > 0;
        } catch (SQLException e) {
            LogManager.error("Increment daily counter failed: " + e.getMessage());
            return false;
        }
    }
    /**
     * 岛屿设置数据结构
     */
    public static class IslandSettings {
        /**
         * Each boolean here is written as a 0 or 1 column of island_settings, and lockedTime is
         * stored as given.
         */
        public boolean pvpEnabled;
        public boolean mobSpawning;
        public boolean weatherEnabled;
        public boolean timeLocked;
        public int lockedTime;
        public boolean visitorPvpAllowed;
        public boolean visitorContainerAllowed;
        public boolean visitorBlockAllowed;
        public String islandBiome; // 岛屿生物群系
        public boolean explosionProtection; // 爆炸保护
        public boolean fireSpread; // 火蔓延开关
        public boolean fluidFlow; // 液体扩散是否启用
        public boolean redstoneInteract; // 红石交互
        public boolean visitorDoorButtonAllowed; // 游客是否可以交互门/按钮等
        public boolean vehicleAllowed; // 是否允许骑乘载具
        public boolean pickupProtect; // 拾取保护
        public boolean mobGriefing; // 生物破坏开关
        public boolean islandLocked; // 岛屿是否上锁（闭岛）
        public String barrierColor; // 屏障显示颜色
    }
    
    
    /**
     * 读取岛屿设置（若不存在返回默认值）
     */
    public IslandSettings getIslandSettings(UUID islandUuid) {
        // The getInt and getString calls below depend on the positions 1 to 19 in this SELECT, so
        // a new column must be added to both places. The first five columns have no IFNULL, and
        // getInt reads a NULL there as 0, which becomes false.
        try (ResultSet rs = executeQuery(
            "SELECT pvp_enabled, mob_spawning, weather_enabled, time_locked, locked_time, " +
            "IFNULL(visitor_pvp_allowed, 0), IFNULL(visitor_container_allowed, 0), IFNULL(visitor_block_allowed, 0), " +
            "IFNULL(island_biome, 'PLAINS'), IFNULL(explosion_protection, 1), IFNULL(fire_spread, 0), IFNULL(fluid_flow, 0), " +
            "IFNULL(redstone_interact, 1), IFNULL(visitor_door_button_allowed, 0), IFNULL(vehicle_allowed, 0), IFNULL(pickup_protect, 0), IFNULL(mob_griefing, 0), IFNULL(island_locked, 0), " +
            "IFNULL(barrier_color, 'WHITE') " +
            "FROM island_settings WHERE island_uuid = ?",
            islandUuid.toString())) {
            if (rs.next()) {
                IslandSettings s = new IslandSettings();
                s.pvpEnabled = rs.getInt(1) != 0;
                s.mobSpawning = rs.getInt(2) != 0;
                s.weatherEnabled = rs.getInt(3) != 0;
                s.timeLocked = rs.getInt(4) != 0;
                s.lockedTime = rs.getInt(5);
                s.visitorPvpAllowed = rs.getInt(6) != 0;
                s.visitorContainerAllowed = rs.getInt(7) != 0;
                s.visitorBlockAllowed = rs.getInt(8) != 0;
                s.islandBiome = rs.getString(9);
                s.explosionProtection = rs.getInt(10) != 0;
                s.fireSpread = rs.getInt(11) != 0;
                s.fluidFlow = rs.getInt(12) != 0;
                s.redstoneInteract = rs.getInt(13) != 0;
                s.visitorDoorButtonAllowed = rs.getInt(14) != 0;
                s.vehicleAllowed = rs.getInt(15) != 0;
                s.pickupProtect = rs.getInt(16) != 0;
                s.mobGriefing = rs.getInt(17) != 0;
                s.islandLocked = rs.getInt(18) != 0;
                // barrier_color 为第19列，读取失败时使用默认值
                try {
                    // getStringSafe also turns an empty string into WHITE, a case IFNULL does not
                    // cover.
                    s.barrierColor = getStringSafe(rs, 19, "WHITE");
                } catch (Throwable ignore) { }
                return s;
            }
        } catch (SQLException e) {
            LogManager.error(Lang.t("log-read-settings-failed").replace("{error}", e.getMessage()));
        }
        // 默认值
        IslandSettings s = new IslandSettings();
        // These defaults are returned when there is no row or the query fails. Nothing is written,
        // so the island keeps getting them until saveIslandSettings stores a row.
        s.pvpEnabled = false;
        s.mobSpawning = true;
        s.weatherEnabled = true;
        s.timeLocked = false;
        s.lockedTime = 0;
        s.visitorPvpAllowed = false;
        s.visitorContainerAllowed = false;
        s.visitorBlockAllowed = false;
        s.islandBiome = "PLAINS";
        s.explosionProtection = true;
        s.fireSpread = false;
        s.fluidFlow = true;
        s.redstoneInteract = true;
        s.visitorDoorButtonAllowed = false;
        s.vehicleAllowed = false;
        s.pickupProtect = false;
        s.mobGriefing = false;
        s.islandLocked = false;
        s.barrierColor = "WHITE";
        return s;
    }
    
    /**
     * 保存岛屿设置
     */
    public boolean saveIslandSettings(UUID islandUuid, IslandSettings s) {
        try {
            // There are twenty columns and twenty placeholders, and the arguments must follow the
            // column list exactly. The whole row is replaced on the UNIQUE island_uuid, with
            // booleans written as 1 or 0.
            executeUpdate(
                "INSERT OR REPLACE INTO island_settings (island_uuid, pvp_enabled, mob_spawning, weather_enabled, time_locked, locked_time, visitor_pvp_allowed, visitor_container_allowed, visitor_block_allowed, island_biome, explosion_protection, fire_spread, fluid_flow, redstone_interact, visitor_door_button_allowed, vehicle_allowed, pickup_protect, mob_griefing, island_locked, barrier_color) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                islandUuid.toString(),
                s.pvpEnabled ? 1 : 0,
                s.mobSpawning ? 1 : 0,
                s.weatherEnabled ? 1 : 0,
                s.timeLocked ? 1 : 0,
                s.lockedTime,
                s.visitorPvpAllowed ? 1 : 0,
                s.visitorContainerAllowed ? 1 : 0,
                s.visitorBlockAllowed ? 1 : 0,
                s.islandBiome,
                s.explosionProtection ? 1 : 0,
                s.fireSpread ? 1 : 0,
                s.fluidFlow ? 1 : 0,
                s.redstoneInteract ? 1 : 0,
                s.visitorDoorButtonAllowed ? 1 : 0,
                s.vehicleAllowed ? 1 : 0,
                s.pickupProtect ? 1 : 0,
                s.mobGriefing ? 1 : 0,
                s.islandLocked ? 1 : 0,
                s.barrierColor
            );
            return true;
        } catch (SQLException e) {
            LogManager.error(Lang.t("log-save-settings-failed").replace("{error}", e.getMessage()));
            return false;
        }
    }
    
    /**
     * Returns def for a null or empty value and for any exception, such as an index past the last
     * column.
     */
    private String getStringSafe(ResultSet rs, int idx, String def) {
        try {
            String s = rs.getString(idx);
            return s == null || s.isEmpty() ? def : s;
        } catch (Throwable t) { return def; }
    }
    
    /**
     * 新增或更新岛屿成员（角色）
     */
    public boolean addIslandMember(UUID islandUuid, UUID playerUuid, String playerName, String role) {
        try {
            // INSERT OR REPLACE on the island and player pair means re-adding a member overwrites
            // the name and role and resets join_time to now.
            executeUpdate(
                "INSERT OR REPLACE INTO island_members (island_uuid, player_uuid, player_name, role, join_time) VALUES (?, ?, ?, ?, ?)",
                islandUuid.toString(), playerUuid.toString(), playerName, role, System.currentTimeMillis()
            );
            return true;
        } catch (SQLException e) {
            LogManager.error(Lang.t("log-add-member-failed").replace("{error}", e.getMessage()));
            return false;
        }
    }
    
    /**
     * 移除岛屿成员
     */
    public boolean removeIslandMember(UUID islandUuid, UUID playerUuid) {
        try {
            // Returns true even when no row matched, so the result does not show whether the
            // player was a member.
            executeUpdate(
                "DELETE FROM island_members WHERE island_uuid = ? AND player_uuid = ?",
                islandUuid.toString(), playerUuid.toString()
            );
            return true;
        } catch (SQLException e) {
            LogManager.error(Lang.t("log-remove-member-failed").replace("{error}", e.getMessage()));
            return false;
        }
    }
    
    /**
     * 获取成员角色
     */
    public String getMemberRole(UUID islandUuid, UUID playerUuid) {
        // Returns null for a non-member and on failure. The owner has no row here unless one was
        // added with addIslandMember.
        try (ResultSet rs = executeQuery(
            "SELECT role FROM island_members WHERE island_uuid = ? AND player_uuid = ? LIMIT 1",
            islandUuid.toString(), playerUuid.toString())) {
            if (rs.next()) {
                return rs.getString(1);
            }
        } catch (SQLException e) {
            LogManager.error(Lang.t("log-query-member-role-failed").replace("{error}", e.getMessage()));
        }
        return null;
    }
    
    /**
     * 设置成员角色
     */
    public boolean setMemberRole(UUID islandUuid, UUID playerUuid, String role) {
        try {
            // Returns true even if no row matched, so it cannot create a membership. Only
            // addIslandMember inserts one.
            executeUpdate(
                "UPDATE island_members SET role = ? WHERE island_uuid = ? AND player_uuid = ?",
                role, islandUuid.toString(), playerUuid.toString()
            );
            return true;
        } catch (SQLException e) {
            LogManager.error(Lang.t("log-set-member-role-failed").replace("{error}", e.getMessage()));
            return false;
        }
    }
    
    /**
     * 判断是否为岛主
     */
    public boolean isOwner(UUID ownerUuid, UUID playerUuid) {
        // A pure comparison with no database access. A null owner gives false.
        return ownerUuid != null && ownerUuid.equals(playerUuid);
    }
    
    /**
     * 判断是否为岛主或管理员
     */
    public boolean isIslandAdmin(UUID ownerUuid, UUID playerUuid) {
        // A null on either side is rejected before any query is made.
        if (ownerUuid == null || playerUuid == null) return false;
        if (ownerUuid.equals(playerUuid)) return true;
        // The owner's UUID is the island key, so this looks up the player's row on that owner's
        // island. The role match ignores case, so "Admin" also counts.
        String role = getMemberRole(ownerUuid, playerUuid);
        return role != null && role.equalsIgnoreCase("admin");
    }
    
    /**
     * 通过成员UUID查找其所在岛的岛主UUID（取第一条记录）
     */
    public UUID getIslandOwnerUuidForMember(UUID memberUuid) {
        // With LIMIT 1 and no ORDER BY, a player who belongs to several islands gets whichever row
        // SQLite returns first. A stored value that is not a valid UUID gives null.
        try (ResultSet rs = executeQuery(
            "SELECT island_uuid FROM island_members WHERE player_uuid = ? LIMIT 1",
            memberUuid.toString())) {
            if (rs.next()) {
                String id = rs.getString(1);
                try { return UUID.fromString(id); } catch (Exception ignore) {}
            }
        } catch (SQLException e) {
            LogManager.error(Lang.t("log-query-member-owner-failed").replace("{error}", e.getMessage()));
        }
        return null;
    }
    /**
     * 列出岛屿成员（UUID列表）
     */
    public java.util.List<UUID> listIslandMemberUuids(UUID islandUuid) {
        // Rows whose player_uuid cannot be parsed are skipped, and a query error returns whatever
        // was gathered so far. The owner appears only if they have their own member row.
        java.util.List<UUID> result = new java.util.ArrayList<>();
        try (ResultSet rs = executeQuery(
            "SELECT player_uuid FROM island_members WHERE island_uuid = ?",
            islandUuid.toString())) {
            while (rs.next()) {
                try {
                    result.add(UUID.fromString(rs.getString(1)));
                } catch (Exception ignore) {}
            }
        } catch (SQLException e) {
            LogManager.error(Lang.t("log-list-members-failed").replace("{error}", e.getMessage()));
        }
        return result;
    }

    /**
     * Blocks the calling thread until initialize has created the tables. If initialization failed,
     * the error is logged and this call returns.
     */
    public void waitForConnection() {
        try {
            // No timeout is set. The call blocks until initialize succeeds or fails, so it never
            // returns if initialize is never called.
            ready.get();
        } catch (Exception e) {
            LogManager.error(Lang.t("log-wait-connection-failed").replace("{error}", e.getMessage()));
        }
    }
    
    /**
     * 获取数据库连接
     */
    public Connection getConnection() {
        // Null before initialize. This is the same connection that every helper here uses.
        return connection;
    }
    
    /**
     * 检查连接状态
     */
    public boolean isConnected() {
        return isConnected;
    }
    
    /**
     * 关闭数据库连接
     */
    public void close() {
        // Queued async updates run to the end first, so none is dropped or meets a closed
        // connection.
        try { dbExecutor.shutdown(); dbExecutor.awaitTermination(30, java.util.concurrent.TimeUnit.SECONDS); } catch (Throwable ignored) {}
        // Runs only after the executor has drained or the 30-second wait has ended.
        if (connection != null) {
            try {
                connection.close();
                isConnected = false;
                LogManager.info(Lang.t("log-db-connection-closed"));
            } catch (SQLException e) {
                LogManager.error(Lang.t("log-db-close-failed").replace("{error}", e.getMessage()));
            }
        }
        // Only what outlasts the wait above is still queued or running here; it is stopped.
        try { dbExecutor.shutdownNow(); } catch (Throwable ignored) {}
    }
    
    /**
     * 执行查询的通用方法
     */
    public ResultSet executeQuery(String sql, Object... params) throws SQLException {
        // Parameters are bound in order, starting at index 1, using setObject. The caller owns the
        // returned ResultSet and closes it, which also closes the statement.
        PreparedStatement stmt = connection.prepareStatement(sql);
        stmt.closeOnCompletion();
        // Each argument goes to the placeholder at its position. For example, executeQuery(sql,
        // "abc", 5) binds the first ? to "abc" and the second to 5.
        for (int i = 0; i < params.length; i++) {
            stmt.setObject(i + 1, params[i]);
        }
        return stmt.executeQuery();
    }
    
    /**
     * 执行更新的通用方法
     */
    public int executeUpdate(String sql, Object... params) throws SQLException {
        // try-with-resources closes the statement once the update finishes. The return value is
        // the driver's changed-row count, which is 0 when INSERT OR IGNORE skips a row.
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            return stmt.executeUpdate();
        }
    }
    
    /**
     * 异步执行更新
     */
    public CompletableFuture<Integer> executeUpdateAsync(String sql, Object... params) {
        // On the single-thread dbExecutor, async updates run one at a time in the order they were
        // submitted. An SQLException is logged and the future completes with -1 rather than
        // failing.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return executeUpdate(sql, params);
            } catch (SQLException e) {
                LogManager.error(Lang.t("log-async-sql-failed").replace("{error}", e.getMessage()));
                return -1;
            }
        }, dbExecutor);
    }
    
    // === 岛屿数据操作方法 ===
    
    /**
     * 检查玩家是否已有岛屿
     */
    public boolean hasPlayerIsland(UUID playerUuid) {
        // Both true and false answers are cached, so a player is queried at most once until the
        // island methods below change the entry.
        Boolean cached = hasIslandCache.get(playerUuid);
        if (cached != null) {
            return cached;
        }
        
        boolean has = false;
        // COUNT(*) always returns exactly one row, which is why only the count is checked.
        try (ResultSet rs = executeQuery("SELECT COUNT(*) FROM player_islands WHERE player_uuid = ?", playerUuid.toString())) {
            if (rs.next()) {
                has = rs.getInt(1) > 0;
            }
        } catch (SQLException e) {
            LogManager.error(Lang.t("log-check-player-island-failed").replace("{error}", e.getMessage()));
            // A query error returns false without caching it, so the next call queries again.
            return false;
        }
        
        hasIslandCache.put(playerUuid, has);
        return has;
    }
    
    /**
     * 获取玩家岛屿数据
     */
    public PlayerIslandData getPlayerIsland(UUID playerUuid) {
        // A cache hit returns the same stored object each time. A miss that finds no row returns
        // null and caches nothing.
        PlayerIslandData cached = playerIslandCache.get(playerUuid);
        if (cached != null) {
            return cached;
        }
        
        try (ResultSet rs = executeQuery("SELECT * FROM player_islands WHERE player_uuid = ?", playerUuid.toString())) {
            if (rs.next()) {
                PlayerIslandData data = new PlayerIslandData(
                    UUID.fromString(rs.getString("player_uuid")),
                    rs.getString("player_name"),
                    rs.getString("world_name"),
                    rs.getString("island_type"),
                    rs.getInt("spawn_x"),
                    rs.getInt("spawn_y"),
                    rs.getInt("spawn_z"),
                    rs.getLong("created_time"),
                    rs.getLong("last_visit_time"),
                    rs.getInt("island_level"),
                    rs.getLong("island_exp")
                );
                
                // Loading the row also proves the island exists, so hasIslandCache is set to true
                // at the same time.
                playerIslandCache.put(playerUuid, data);
                hasIslandCache.put(playerUuid, true);
                return data;
            }
        } catch (SQLException e) {
            LogManager.error(Lang.t("log-get-player-island-failed").replace("{error}", e.getMessage()));
        }
        
        return null;
    }
    
    /**
     * 保存玩家岛屿数据
     */
    public boolean savePlayerIsland(PlayerIslandData islandData) {
        // INSERT OR REPLACE on the UNIQUE player_uuid deletes the old row and inserts a new one,
        // so id changes and all eleven columns are written from islandData.
        try {
            String sql = """
                INSERT OR REPLACE INTO player_islands 
                (player_uuid, player_name, world_name, island_type, spawn_x, spawn_y, spawn_z, 
                 created_time, last_visit_time, island_level, island_exp) 
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """;
            
            executeUpdate(sql,
                islandData.getPlayerUuid().toString(),
                islandData.getPlayerName(),
                islandData.getWorldName(),
                islandData.getIslandType(),
                islandData.getSpawnX(),
                islandData.getSpawnY(),
                islandData.getSpawnZ(),
                islandData.getCreatedTime(),
                islandData.getLastVisitTime(),
                islandData.getIslandLevel(),
                islandData.getIslandExp()
            );
            
            // 更新缓存
            hasIslandCache.put(islandData.getPlayerUuid(), true);
            // The cache keeps the caller's object itself, not a copy. Both caches are updated only
            // after the write succeeds.
            playerIslandCache.put(islandData.getPlayerUuid(), islandData);
            
            return true;
        } catch (SQLException e) {
            LogManager.error(Lang.t("log-save-player-island-failed").replace("{error}", e.getMessage()));
            return false;
        }
    }
    
    /**
     * 删除玩家岛屿数据
     */
    public boolean deletePlayerIsland(UUID playerUuid) {
        // The deletes run one after another with no transaction around them. If one throws, the
        // earlier ones stay done, the caches are left unchanged and the method returns false.
        // player_history is not touched, so the lifetime creation count survives deletion.
        try {
            // 删除岛屿数据
            executeUpdate("DELETE FROM player_islands WHERE player_uuid = ?", playerUuid.toString());
            
            // 删除背包数据
            executeUpdate("DELETE FROM player_inventories WHERE player_uuid = ?", playerUuid.toString());
            
            // 删除成员数据（岛内成员及该玩家在其他岛的成员记录）
            executeUpdate("DELETE FROM island_members WHERE island_uuid = ? OR player_uuid = ?", playerUuid.toString(), playerUuid.toString());
            // 删除岛屿设置与统计
            executeUpdate("DELETE FROM island_settings WHERE island_uuid = ?", playerUuid.toString());
            executeUpdate("DELETE FROM island_stats WHERE island_uuid = ?", playerUuid.toString());
            // 清理增益数据
            try { executeUpdate("DELETE FROM island_effects WHERE island_uuid = ?", playerUuid.toString()); } catch (SQLException ignored) {}
            // The two effect deletes each have their own try, so a failure there neither stops the
            // cache update nor changes the result.
            try { executeUpdate("DELETE FROM island_effects_temp WHERE island_uuid = ?", playerUuid.toString()); } catch (SQLException ignored) {}
            
            // 清除缓存
            hasIslandCache.put(playerUuid, false);
            // hasIslandCache is set to false rather than removed, so the next hasPlayerIsland call
            // answers without a query.
            playerIslandCache.remove(playerUuid);
            
            return true;
        } catch (SQLException e) {
            LogManager.error(Lang.t("log-delete-player-island-failed").replace("{error}", e.getMessage()));
            return false;
        }
    }
    
    /**
     * 更新岛屿最后访问时间
     */
    public boolean updateLastVisitTime(UUID playerUuid) {
        try {
            // Returns true even when no island row matched. The cache below is changed only if an
            // entry already exists.
            executeUpdate("UPDATE player_islands SET last_visit_time = ? WHERE player_uuid = ?", 
                System.currentTimeMillis(), playerUuid.toString());
            
            // 更新缓存
            PlayerIslandData cached = playerIslandCache.get(playerUuid);
            if (cached != null) {
                // The entry is replaced with whatever updateLastVisit returns. The database value
                // comes from its own currentTimeMillis call above.
                playerIslandCache.put(playerUuid, cached.updateLastVisit());
            }
            
            return true;
        } catch (SQLException e) {
            LogManager.error(Lang.t("log-update-last-visit-failed").replace("{error}", e.getMessage()));
            return false;
        }
    }
    
    /**
     * 更新岛屿出生点
     */
    public boolean updatePlayerSpawn(UUID playerUuid, int x, int y, int z) {
        try {
            executeUpdate("UPDATE player_islands SET spawn_x = ?, spawn_y = ?, spawn_z = ? WHERE player_uuid = ?", 
                x, y, z, playerUuid.toString());
            
            // 更新缓存
            PlayerIslandData cached = playerIslandCache.get(playerUuid);
            if (cached != null) {
                // Builds a new object with the new spawn and every other field copied from the
                // cached entry, then puts it back in the cache.
                PlayerIslandData updated = new PlayerIslandData(
                    cached.getPlayerUuid(),
                    cached.getPlayerName(),
                    cached.getWorldName(),
                    cached.getIslandType(),
                    x, y, z,
                    cached.getCreatedTime(),
                    cached.getLastVisitTime(),
                    cached.getIslandLevel(),
                    cached.getIslandExp()
                );
                playerIslandCache.put(playerUuid, updated);
            }
            
            return true;
        } catch (SQLException e) {
            LogManager.error(Lang.t("log-update-spawn-failed").replace("{error}", e.getMessage()));
            return false;
        }
    }

    /**
     * Reads straight from the table on every call and neither uses nor fills the caches. On an
     * SQLException, the rows read before the error are still returned.
     */
    public java.util.List<PlayerIslandData> listAllPlayerIslands() {
        java.util.List<PlayerIslandData> list = new java.util.ArrayList<>();
        try (ResultSet rs = executeQuery("SELECT * FROM player_islands")) {
            while (rs.next()) {
                PlayerIslandData data = new PlayerIslandData(
                    UUID.fromString(rs.getString("player_uuid")),
                    rs.getString("player_name"),
                    rs.getString("world_name"),
                    rs.getString("island_type"),
                    rs.getInt("spawn_x"),
                    rs.getInt("spawn_y"),
                    rs.getInt("spawn_z"),
                    rs.getLong("created_time"),
                    rs.getLong("last_visit_time"),
                    rs.getInt("island_level"),
                    rs.getLong("island_exp")
                );
                list.add(data);
            }
        } catch (SQLException e) {
            LogManager.error(Lang.t("log-list-islands-failed").replace("{error}", e.getMessage()));
        }
        return list;
    }
}
