/*
 * Immutable record of one player's island: owner, world, island type, spawn block coordinates,
 * creation and last-visit times in epoch milliseconds, and level and experience. Every field is
 * final, so each change method copies all fields into a new instance with one value replaced. The
 * caller must keep the returned object, because the original stays unchanged. createNew stamps
 * both times with the same current moment and starts level and experience at zero.
 */
package org.zalrano.ZalraNoIsland.database;

import java.util.UUID;

/**
 * 玩家岛屿数据实体类
 */
public class PlayerIslandData {
    private final UUID playerUuid;
    private final String playerName;
    private final String worldName;
    private final String islandType;
    /**
     * Spawn position as whole block coordinates.
     */
    private final int spawnX;
    private final int spawnY;
    private final int spawnZ;
    private final long createdTime;
    private final long lastVisitTime;
    private final int islandLevel;
    private final long islandExp;
    
    public PlayerIslandData(UUID playerUuid, String playerName, String worldName, 
                          String islandType, int spawnX, int spawnY, int spawnZ, 
                          long createdTime, long lastVisitTime, int islandLevel, long islandExp) {
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.worldName = worldName;
        this.islandType = islandType;
        this.spawnX = spawnX;
        this.spawnY = spawnY;
        this.spawnZ = spawnZ;
        this.createdTime = createdTime;
        this.lastVisitTime = lastVisitTime;
        this.islandLevel = islandLevel;
        this.islandExp = islandExp;
    }
    
    // Getters
    public UUID getPlayerUuid() { return playerUuid; }
    public String getPlayerName() { return playerName; }
    public String getWorldName() { return worldName; }
    public String getIslandType() { return islandType; }
    public int getSpawnX() { return spawnX; }
    public int getSpawnY() { return spawnY; }
    public int getSpawnZ() { return spawnZ; }
    public long getCreatedTime() { return createdTime; }
    public long getLastVisitTime() { return lastVisitTime; }
    public int getIslandLevel() { return islandLevel; }
    public long getIslandExp() { return islandExp; }
    
    /**
     * 创建新的玩家岛屿数据
     */
    public static PlayerIslandData createNew(UUID playerUuid, String playerName, 
                                           String worldName, String islandType, 
                                           int spawnX, int spawnY, int spawnZ) {
        // A single clock read feeds both timestamps, so a fresh island shows identical creation
        // and last-visit times.
        long currentTime = System.currentTimeMillis();
        return new PlayerIslandData(playerUuid, playerName, worldName, islandType,
                                  spawnX, spawnY, spawnZ, currentTime, currentTime, 0, 0L);
    }
    
    /**
     * 更新最后访问时间
     */
    public PlayerIslandData updateLastVisit() {
        // Only lastVisitTime changes; createdTime keeps its original value.
        return new PlayerIslandData(playerUuid, playerName, worldName, islandType,
                                  spawnX, spawnY, spawnZ, createdTime, 
                                  System.currentTimeMillis(), islandLevel, islandExp);
    }

    /**
     * 增加岛屿经验
     */
    public PlayerIslandData addExp(long exp) {
        // Adds to the running total without touching the level; for example, 120 exp plus 30 gives
        // 150, and a negative exp subtracts. Any level change must be applied separately with
        // setLevel.
        return new PlayerIslandData(playerUuid, playerName, worldName, islandType,
                                  spawnX, spawnY, spawnZ, createdTime, lastVisitTime,
                                  islandLevel, islandExp + exp);
    }

    /**
     * 设置岛屿等级
     */
    public PlayerIslandData setLevel(int level) {
        // Stores the level exactly as passed and keeps the accumulated experience.
        return new PlayerIslandData(playerUuid, playerName, worldName, islandType,
                                  spawnX, spawnY, spawnZ, createdTime, lastVisitTime,
                                  level, islandExp);
    }
}
