/*
 * Coordinates island records between the database and the game. It hands out island centres in the
 * shared world, turns stored island rows into PlayerWorldData objects, and works out which island
 * owns a location. Every read of a player's data checks an in-memory cache keyed by UUID first,
 * then the player's own island row, then membership. Deleting an island or updating a spawn drops
 * the affected cache entries. A separate set of "world:x:z" keys records taken centres; it is
 * rebuilt from the database at construction and updated by allocateNewCenter, freeCenter and
 * deletePlayerWorld.
 */
package org.zalrano.ZalraNoIsland.world;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.database.DatabaseManager;
import org.zalrano.ZalraNoIsland.database.InventoryManager;
import org.zalrano.ZalraNoIsland.database.PlayerIslandData;

/**
            管理共享岛屿世界中的玩家世界数据。
 */
public class WorldDataManager {
    private final ZalraNoIsland plugin;
    private final WorldManager worldManager;
    private final DatabaseManager databaseManager;
    private final InventoryManager inventoryManager;
    
        // 缓存玩家世界数据（数据来自DatabaseManager）
    private final Map<UUID, PlayerWorldData> playerWorldsCache;

        // 跟踪已分配中心坐标的索引: "世界:X:Z"
    private final Set<String> occupiedCenters;
    
    /**
     * The constructor waits on the database connection first because the rebuild that follows
     * lists every stored island.
     */
    public WorldDataManager(ZalraNoIsland plugin, WorldManager worldManager, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.worldManager = worldManager;
        this.databaseManager = databaseManager;
        // The inventory manager is created here on the same database manager and is exposed
        // through getInventoryManager.
        this.inventoryManager = new InventoryManager(databaseManager);
        // Holds one PlayerWorldData per player UUID, members included. Entries stay until
        // deletePlayerWorld or updatePlayerSpawn removes them, so getPlayerWorld returns them
        // unchanged in the meantime.
        this.playerWorldsCache = new HashMap<>();
        // Keys come from keyOf using the stored spawn X/Z. Only the exact key string is matched,
        // so the same coordinates in another world form a separate entry.
        this.occupiedCenters = new HashSet<>();
        
        // 等待数据库初始化完成
        databaseManager.waitForConnection();
        
        // 记录数据库就绪
        logDatabaseReady();
        // 从持久化岛屿记录重建占用中心
        rebuildOccupiedCenters();
    }
    

    private void logDatabaseReady() {
        try {
            // 数据按需从数据库加载，这里只记录进度
            org.zalrano.ZalraNoIsland.log.LogManager.info(org.zalrano.ZalraNoIsland.config.Lang.t("log-database-ready"));
        } catch (Exception e) {
            org.zalrano.ZalraNoIsland.log.LogManager.error(org.zalrano.ZalraNoIsland.config.Lang.f("log-load-player-world-data-failed", java.util.Map.of("error", e.getMessage())));
        }
    }

    /**
            基于持久化岛屿记录重建占用中心索引
     */
    private void rebuildOccupiedCenters() {
        try {
            // A failure keeps whatever keys were added before the error and only logs a warning,
            // so construction still completes.
            for (PlayerIslandData data : databaseManager.listAllPlayerIslands()) {
                String key = keyOf(data.getWorldName(), data.getSpawnX(), data.getSpawnZ());
                occupiedCenters.add(key);
            }
            org.zalrano.ZalraNoIsland.log.LogManager.info(org.zalrano.ZalraNoIsland.config.Lang.f("log-coordinate-table-built", java.util.Map.of("count", String.valueOf(occupiedCenters.size()))));
        } catch (Throwable t) {
            org.zalrano.ZalraNoIsland.log.LogManager.warning(org.zalrano.ZalraNoIsland.config.Lang.f("log-coordinate-table-build-failed", java.util.Map.of("error", String.valueOf(t.getMessage()))));
        }
    }

    /**
     * For example, world "islands" with x 208 and z -416 gives "islands:208:-416".
     */
    private String keyOf(String worldName, int x, int z) {
        return worldName + ":" + x + ":" + z;
    }

        /**
        随机分配一个空闲的中心坐标。
        与同一世界中已有岛屿中心的间距不小于保护半径的2倍。
     */
    public synchronized int[] allocateNewCenter(String worldName, int step) {
        // 计算岛屿保护半径
        int protectionRadius;
        // Uses the same radius rule as PlayerWorldData.getIslandRadius: chunks times 16, at least
        // 16, and 96 on a missing config or an exception.
        try {
            org.zalrano.ZalraNoIsland.config.SchematicConfig cfg = plugin.getPluginRegister().getSchematicConfig();
            int chunks = cfg != null ? cfg.getBoundaryChunksRadius() : 6;
            protectionRadius = Math.max(16, chunks * 16);
        } catch (Exception e) {
            protectionRadius = 96;
        }
        
        // 确保最小间距是半径的2倍，并增加一点额外空间
        int minStep = protectionRadius * 2 + 16;
        // The grid step is raised to at least twice the radius plus 16. With radius 96 the floor
        // is 208, so a requested step of 100 becomes 208 while a step of 300 is kept.
        int effectiveStep = Math.max(step, minStep);
        
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        // After 5000 random tries without a free spot, the method throws IllegalStateException
        // with a localized message.
        for (int tries = 0; tries < 5000; tries++) {
            // Each candidate is a random grid index from -10000 to 10000 on each axis, multiplied
            // by the step, so centres land on multiples of effectiveStep.
            int gx = rng.nextInt(-10000, 10001) * effectiveStep;
            int gz = rng.nextInt(-10000, 10001) * effectiveStep;
            String key = keyOf(worldName, gx, gz);
            
            // 检查该位置是否已被占用
            if (occupiedCenters.contains(key)) continue;
            
            // 验证此中心点不会与任何现有保护区域重叠
            boolean overlaps = false;
            try {
                // Every try re-reads all stored islands from the database rather than relying only
                // on the index. This also catches islands that lie near the candidate but not
                // exactly at it.
                for (PlayerIslandData existing : databaseManager.listAllPlayerIslands()) {
                    if (!worldName.equals(existing.getWorldName())) continue;
                    
                    // 检查两个岛屿的保护区域是否重叠
                    int dx = Math.abs(gx - existing.getSpawnX());
                    int dz = Math.abs(gz - existing.getSpawnZ());
                    
                    // 如果两个保护区块重叠，则岛屿重叠
                    if (dx < protectionRadius * 2 && dz < protectionRadius * 2) {
                        // Two squares of half-width r overlap when both axis gaps are under 2r.
                        // With r=96, an existing island 150 blocks away on x and 300 on z does not
                        // block the candidate. A failed database read counts as an overlap.
                        overlaps = true;
                        break;
                    }
                }
            } catch (Throwable t) {
                // 如果检查失败，视为重叠，换下一个位置
                overlaps = true;
            }
            
            // The key is reserved inside this synchronized method before it returns, so a second
            // caller cannot receive the same centre even before the island is saved.
            if (!overlaps) {
                occupiedCenters.add(key);
                return new int[]{gx, gz};
            }
        }
        
        // 最坏的情况：无法找到合适的位置
        throw new IllegalStateException(org.zalrano.ZalraNoIsland.config.Lang.t("world-no-available-slot"));
    }

        // 释放中心坐标以供重用
    public synchronized void freeCenter(String worldName, int x, int z) {
        // Shares the instance lock with allocateNewCenter. Removing an absent key does nothing.
        occupiedCenters.remove(keyOf(worldName, x, z));
    }
    
        // 创建新的玩家世界数据
    public PlayerWorldData createPlayerWorld(UUID playerUUID, String playerName,
                                           int islandX, int islandY, int islandZ, String islandType) {
        // Records the island in the islands world. The cache is filled only after the database
        // save succeeds, and null is returned on failure, so callers must check the result.
        PlayerWorldData worldData = new PlayerWorldData(
                playerUUID, playerName, worldManager.getIslandsWorld().getName(),
                islandX, islandY, islandZ, islandType
        );
        
        // 保存到数据库
        PlayerIslandData islandData = PlayerIslandData.createNew(
            playerUUID, playerName, worldManager.getIslandsWorld().getName(),
            islandType, islandX, islandY, islandZ
        );
        
        if (databaseManager.savePlayerIsland(islandData)) {
            playerWorldsCache.put(playerUUID, worldData);
            org.zalrano.ZalraNoIsland.log.LogManager.success(org.zalrano.ZalraNoIsland.config.Lang.f("log-player-world-data-created", java.util.Map.of("player", playerName, "data", worldData.toString())));
        } else {
            org.zalrano.ZalraNoIsland.log.LogManager.error(org.zalrano.ZalraNoIsland.config.Lang.f("log-save-player-world-data-failed", java.util.Map.of("player", playerName)));
            return null;
        }
        
        return worldData;
    }
    
        // 创建新的玩家世界数据（带有历史时间）
    public PlayerWorldData createPlayerWorld(UUID playerUUID, String playerName,
                                           int islandX, int islandY, int islandZ, String islandType,
                                           long createdTime, long lastVisitTime) {
        // Unlike the other overload, this one uses the default world and keeps the given creation
        // time on the returned object. The database row is built by the same createNew call, which
        // does not take that time.
        PlayerWorldData worldData = new PlayerWorldData(
                playerUUID, playerName, worldManager.getDefaultWorld().getName(),
                islandX, islandY, islandZ, islandType, createdTime, lastVisitTime
        );
        
        // 保存到数据库
        PlayerIslandData islandData = PlayerIslandData.createNew(
            playerUUID, playerName, worldManager.getDefaultWorld().getName(),
            islandType, islandX, islandY, islandZ
        );
        
        if (databaseManager.savePlayerIsland(islandData)) {
            playerWorldsCache.put(playerUUID, worldData);
            org.zalrano.ZalraNoIsland.log.LogManager.success(org.zalrano.ZalraNoIsland.config.Lang.f("log-player-world-data-created", java.util.Map.of("player", playerName, "data", worldData.toString())));
        } else {
            org.zalrano.ZalraNoIsland.log.LogManager.error(org.zalrano.ZalraNoIsland.config.Lang.f("log-save-player-world-data-failed", java.util.Map.of("player", playerName)));
            return null;
        }
        
        return worldData;
    }
    
        // 获取玩家世界数据
    public PlayerWorldData getPlayerWorld(UUID playerUUID) {
        // The lookup order is the cache, then the player's own island row, then the island they
        // belong to as a member. A miss on all three returns null and caches nothing.
        PlayerWorldData cached = playerWorldsCache.get(playerUUID);
        if (cached != null) {
            return cached;
        }
        
        // 首先尝试以岛主身份查找
        PlayerIslandData islandData = databaseManager.getPlayerIsland(playerUUID);
        if (islandData != null) {
            PlayerWorldData worldData = new PlayerWorldData(
                islandData.getPlayerUuid(),
                islandData.getPlayerName(),
                islandData.getWorldName(),
                islandData.getSpawnX(),
                islandData.getSpawnY(),
                islandData.getSpawnZ(),
                islandData.getIslandType()
            );
            playerWorldsCache.put(playerUUID, worldData);
            return worldData;
        }
        
        // 如果作为岛主找不到，则按成员查找
        UUID ownerUuid = databaseManager.getIslandOwnerUuidForMember(playerUUID);
        if (ownerUuid != null) {
            PlayerIslandData ownerIsland = databaseManager.getPlayerIsland(ownerUuid);
            if (ownerIsland != null) {
                // A member's entry keeps the member's UUID but takes the owner's name, world,
                // coordinates and type, so getPlayerName on it yields the owner's name.
                PlayerWorldData worldData = new PlayerWorldData(
                    playerUUID, // Use member UUID
                    ownerIsland.getPlayerName(),
                    ownerIsland.getWorldName(),
                    ownerIsland.getSpawnX(),
                    ownerIsland.getSpawnY(),
                    ownerIsland.getSpawnZ(),
                    ownerIsland.getIslandType()
                );
                playerWorldsCache.put(playerUUID, worldData);
                return worldData;
            }
        }
        
        return null;
    }
    
    /**
     * Queries the database directly and neither reads nor fills the cache.
     */
    public boolean hasPlayerWorld(UUID playerUUID) {
        // 检查玩家是岛主还是有效成员
        if (databaseManager.hasPlayerIsland(playerUUID)) {
            return true;
        }
        // 如果不是岛主，检查成员资格
        UUID ownerUuid = databaseManager.getIslandOwnerUuidForMember(playerUUID);
        return ownerUuid != null;
    }
    
    public boolean deletePlayerWorld(UUID playerUUID) {
        try {
            // The owner's world and spawn X/Z are read before deletion so the centre can still be
            // freed when no cache entry exists; a failure here is ignored and only skips that
            // fallback. Member UUIDs are also listed before the delete so their cache entries can
            // be dropped after it.
            String preWorldName = null;
            Integer preX = null, preZ = null;
            try {
                PlayerIslandData pre = databaseManager.getPlayerIsland(playerUUID);
                if (pre != null) {
                    preWorldName = pre.getWorldName();
                    preX = pre.getSpawnX();
                    preZ = pre.getSpawnZ();
                }
            } catch (Throwable ignore) {}
            // Members are cached under their own UUIDs; their rows go with the island.
            java.util.List<UUID> members = databaseManager.listIslandMemberUuids(playerUUID);

            // 从数据库删除
            if (databaseManager.deletePlayerIsland(playerUUID)) {
                // 从缓存中删除，并释放其世界中心插槽
                members.forEach(playerWorldsCache::remove);
                // If the cache held the owner, those coordinates free the centre; otherwise the
                // pre-delete snapshot is used, so the key is freed at most once.
                PlayerWorldData removed = playerWorldsCache.remove(playerUUID);
                if (removed != null) {
                    freeCenter(removed.getWorldName(), removed.getIslandX(), removed.getIslandZ());
                    org.zalrano.ZalraNoIsland.log.LogManager.info(org.zalrano.ZalraNoIsland.config.Lang.f("log-player-world-data-removed-from-cache", java.util.Map.of("player", removed.getPlayerName())));
                }
                // 如果缓存没有记录可用，则使用预删除快照释放
                if (removed == null && preWorldName != null && preX != null && preZ != null) {
                    freeCenter(preWorldName, preX, preZ);
                }

                org.zalrano.ZalraNoIsland.log.LogManager.success(org.zalrano.ZalraNoIsland.config.Lang.t("log-player-world-data-deleted"));
                return true;
            } else {
                org.zalrano.ZalraNoIsland.log.LogManager.error(org.zalrano.ZalraNoIsland.config.Lang.t("log-player-island-data-deletion-failed"));
                return false;
            }
        } catch (Exception e) {
            org.zalrano.ZalraNoIsland.log.LogManager.error(org.zalrano.ZalraNoIsland.config.Lang.f("log-player-world-data-deletion-failed", java.util.Map.of("error", String.valueOf(e.getMessage()))));
            return false;
        }
    }
    
    public void savePlayerWorld(PlayerWorldData worldData) {
        // Writes a fresh record built from the object's fields through createNew. The cache is
        // left unchanged, and failures are only logged.
        try {
            // 通过 DatabaseManager 在数据库中保存玩家世界数据
            PlayerIslandData islandData = PlayerIslandData.createNew(
                worldData.getPlayerUUID(),
                worldData.getPlayerName(),
                worldData.getWorldName(),
                worldData.getIslandType(),
                worldData.getIslandX(),
                worldData.getIslandY(),
                worldData.getIslandZ()
            );
            
            if (databaseManager.savePlayerIsland(islandData)) {
                org.zalrano.ZalraNoIsland.log.LogManager.info(org.zalrano.ZalraNoIsland.config.Lang.f("log-player-world-data-saved", java.util.Map.of("player", worldData.getPlayerName())));
            } else {
                org.zalrano.ZalraNoIsland.log.LogManager.error(org.zalrano.ZalraNoIsland.config.Lang.t("log-save-player-world-data-failed"));
            }
            
        } catch (Exception e) {
            org.zalrano.ZalraNoIsland.log.LogManager.error(org.zalrano.ZalraNoIsland.config.Lang.f("log-save-player-world-data-failed", java.util.Map.of("error", String.valueOf(e.getMessage()))));
        }
    }
    
    /**
            更新岛主（或成员所属岛屿）的出生点
     */
    public boolean updatePlayerSpawn(UUID playerUUID, int x, int y, int z) {
        try {
            // 通过成员资格解析岛主，找不到时使用玩家自身
            UUID owner = databaseManager.getIslandOwnerUuidForMember(playerUUID);
            // A member's call updates the owner's island row. A player with no membership is
            // treated as the owner.
            UUID target = (owner != null) ? owner : playerUUID;

            boolean ok = databaseManager.updatePlayerSpawn(target, x, y, z);
            // Dropping both the caller's and the owner's entries makes the next getPlayerWorld
            // rebuild them with the new spawn.
            if (ok) {
                // 使两个缓存键无效（岛主和成员）
                playerWorldsCache.remove(playerUUID);
                if (owner != null) playerWorldsCache.remove(owner);
            }
            return ok;
        } catch (Throwable t) {
            org.zalrano.ZalraNoIsland.log.LogManager.error(org.zalrano.ZalraNoIsland.config.Lang.f("log-update-player-spawn-failed", java.util.Map.of("error", String.valueOf(t.getMessage()))));
            return false;
        }
    }
    
        // 获取InventoryManager以访问库存功能
    public InventoryManager getInventoryManager() {
        return inventoryManager;
    }
    
        // 获取DatabaseManager以进行直接数据库操作
    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }
    
        // 获取管理玩家岛屿世界的WorldManager
    public WorldManager getWorldManager() {
        return worldManager;
    }
    
        /**
            通过检查所有岛屿的保护区块，找到拥有给定位置的岛屿。
            返回拥有者的UUID，如果未找到岛屿，则返回null。
         */
    public java.util.UUID findIslandOwnerAt(org.bukkit.Location location) {
        // Returns null for a null location, or one with no world, before any database access.
        if (location == null || location.getWorld() == null) return null;
        
        String worldName = location.getWorld().getName();
        int x = location.getBlockX();
        int z = location.getBlockZ();
        
        // 计算保护半径
        int protectionRadius;
        try {
            org.zalrano.ZalraNoIsland.config.SchematicConfig cfg = plugin.getPluginRegister().getSchematicConfig();
            int chunks = cfg != null ? cfg.getBoundaryChunksRadius() : 6;
            protectionRadius = Math.max(16, chunks * 16);
        } catch (Exception e) {
            protectionRadius = 96;
        }
        
        // 检查所有岛屿中是否有一个包含该位置
        for (PlayerIslandData island : databaseManager.listAllPlayerIslands()) {
            // Walks every stored island and returns the first one whose square covers the block,
            // edges included. With radius 96 and an island spawn at (0,0), block x 96 matches and
            // x 97 does not.
            if (!matchesIslandWorld(worldName, island.getWorldName())) continue;
            
            int dx = Math.abs(x - island.getSpawnX());
            int dz = Math.abs(z - island.getSpawnZ());
            
            // 如果位置在此岛屿的保护范围内，则返回所有者
            if (dx <= protectionRadius && dz <= protectionRadius) {
                return island.getPlayerUuid();
            }
        }
        
        return null;
    }
    
    /**
     * 检查当前世界名称是否与存储的岛屿世界名称匹配。
     * 处理岛屿可能存在于主世界、地狱或末地的情况。
     */
    private boolean matchesIslandWorld(String currentWorldName, String storedMainWorldName) {
        // Accepts the stored name itself or that name with the _nether or _end suffix. For a
        // stored "islands", this matches "islands", "islands_nether" and "islands_end" and nothing
        // else.
        if (currentWorldName == null || storedMainWorldName == null) return false;
        
        // 检查主世界
        if (currentWorldName.equals(storedMainWorldName)) return true;
        
        // 检查地狱世界（主世界名称_nether）
        if (currentWorldName.equals(storedMainWorldName + "_nether")) return true;
        
        // 检查末地世界（主世界名称_end）
        if (currentWorldName.equals(storedMainWorldName + "_end")) return true;
        
        return false;
    }
    
    public void updateLastVisitTime(UUID playerUUID) {
        databaseManager.updateLastVisitTime(playerUUID);
    }
    
    public void close() {
        // Closes the database manager passed in at construction, including for any code that
        // obtained it through getDatabaseManager.
        if (databaseManager != null) {
            databaseManager.close();
        }
    }
}
