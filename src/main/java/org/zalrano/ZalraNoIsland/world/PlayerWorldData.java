/*
 * An immutable, serializable record of one player's island: owner identity, world name, island
 * block coordinates, schematic type and creation time. Besides plain getters, it derives a
 * teleport spawn by scanning the column above the island for a safe standing spot. It reads the
 * protection radius from the plugin's schematic config on every call and tests whether a location
 * lies inside the protection square. It also formats the island's age from localized fragments.
 */
package org.zalrano.ZalraNoIsland.world;

import java.io.Serializable;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

/**
        * 为岛屿玩家存储世界相关数据。
 */
public class PlayerWorldData implements Serializable {
    private static final long serialVersionUID = 1L;
    
        // 玩家UUID
    private final UUID playerUUID;
    // 玩家名称
    private final String playerName;
    
        // 该玩家的世界名称
    private final String worldName;
    
        // 岛屿位置（在共享世界中）
    private final int islandX;
    private final int islandY;
    private final int islandZ;
    

    private final String islandType;
    
        // 创建时间
    private final long creationTime;

    public PlayerWorldData(UUID playerUUID, String playerName, String worldName,
                         int islandX, int islandY, int islandZ, String islandType) {
        this.playerUUID = playerUUID;
        this.playerName = playerName;
        this.worldName = worldName;
        this.islandX = islandX;
        this.islandY = islandY;
        this.islandZ = islandZ;
        this.islandType = islandType;
        this.creationTime = System.currentTimeMillis();
    }
    
    /**
     * Restores a record with a stored creation time instead of reading the current clock.
     */
    public PlayerWorldData(UUID playerUUID, String playerName, String worldName,
                         int islandX, int islandY, int islandZ, String islandType, 
                         long creationTime, long lastVisitTime) {
        this.playerUUID = playerUUID;
        this.playerName = playerName;
        this.worldName = worldName;
        this.islandX = islandX;
        this.islandY = islandY;
        this.islandZ = islandZ;
        this.islandType = islandType;
        this.creationTime = creationTime;
    }

    public UUID getPlayerUUID() { return playerUUID; }
    
    public String getPlayerName() { return playerName; }
    
    public String getWorldName() { return worldName; }
    
    public int getIslandX() { return islandX; }
    
    public int getIslandY() { return islandY; }
    
    public int getIslandZ() { return islandZ; }
    
    public String getIslandType() { return islandType; }
    
    public long getCreationTime() { return creationTime; }
    
    /**
     * Uses the raw block coordinates, without the +0.5 centring that getSpawnLocation applies.
     */
    public Location getIslandLocation(World world) {
        return new Location(world, islandX, islandY, islandZ);
    }
    
    /**
     * Returns null only when no world can be resolved. Otherwise it returns the centre of the
     * island's X/Z block, at the first safe height found, or at baseY if the scan finds none.
     */
    public Location getSpawnLocation() {
        // 查找岛屿所在的世界
        org.bukkit.World world = org.bukkit.Bukkit.getWorld(worldName);
        if (world == null) {
            org.zalrano.ZalraNoIsland.log.LogManager.warning(org.zalrano.ZalraNoIsland.config.Lang.f("log-world-not-exist-fallback", java.util.Map.of("world", worldName)));
            // 尝试使用第一个可用世界
            world = org.bukkit.Bukkit.getWorlds().get(0);
            if (world == null) {
                // 否则按名称 "world" 获取
                world = org.bukkit.Bukkit.getWorld("world");
            }
        }
        
        if (world == null) {
            org.zalrano.ZalraNoIsland.log.LogManager.error(org.zalrano.ZalraNoIsland.config.Lang.t("log-no-available-world"));
            return null;
        }
        
        int baseX = islandX;
        // Y is raised to at least 1 before the scan, so the block under the first candidate is at
        // Y 0 or higher.
        int baseY = Math.max(1, islandY);
        int baseZ = islandZ;
        Location loc = new Location(world, baseX + 0.5, baseY, baseZ + 0.5);

        // 在岛屿X/Z处从baseY开始向上查找脚部和头部为空气且下方为实心方块的第一个位置
        // 然后将该Y设置为最终的重生点Y
        int safeX = baseX;
        int safeZ = baseZ;
        int worldMaxY = world.getMaxHeight();
        // The scan stops at worldMaxY-2 so the head block at y+1 stays below the build limit. For
        // example, with solid blocks at Y 64 to 66 and air at 67 and 68, a scan starting from 64
        // yields Y 67.
        for (int y = baseY; y < worldMaxY - 1; y++) {
            boolean feetAir = world.getBlockAt(safeX, y, safeZ).getType().isAir();
            boolean headAir = world.getBlockAt(safeX, y + 1, safeZ).getType().isAir();
            boolean belowSolid = world.getBlockAt(safeX, y - 1, safeZ).getType().isSolid();
            if (feetAir && headAir && belowSolid) {
                loc.setY(y);
                break;
            }
        }
        return loc;
    }

    /**
     * The radius in blocks is the configured chunk radius times 16, with a floor of 16. A radius
     * of 4 chunks gives 64 and 0 gives 16. A missing config falls back to 6 chunks, i.e. 96, which
     * is also the value the catch returns.
     */
    public int getIslandRadius() {
        try {
            org.zalrano.ZalraNoIsland.ZalraNoIsland plugin = org.bukkit.plugin.java.JavaPlugin.getPlugin(org.zalrano.ZalraNoIsland.ZalraNoIsland.class);
            org.zalrano.ZalraNoIsland.config.SchematicConfig cfg = (plugin != null ? plugin.getPluginRegister().getSchematicConfig() : null);
            int chunks = cfg != null ? cfg.getBoundaryChunksRadius() : 6;
            return Math.max(16, chunks * 16);
        } catch (Exception e) {
            return 96; // 默认回退值（6区块半径）
        }
    }


    public boolean isLocationInIsland(Location location) {
        // Expects a location that has a world. The world name must equal the stored name exactly,
        // so related nether or end worlds do not count here.
        if (!location.getWorld().getName().equals(worldName)) {
            return false;
        }
        
        int dx = Math.abs(location.getBlockX() - islandX);
        int dz = Math.abs(location.getBlockZ() - islandZ);
        
        // The area is a square, not a circle. With radius 96 and the island at (0,0), block
        // (96,-96) is inside and (97,0) is outside.
        return dx <= getIslandRadius() && dz <= getIslandRadius();
    }
    
    @Override
    public String toString() {
        return String.format("PlayerWorldData{player=%s, world=%s, location=(%d,%d,%d), type=%s, created=%d}",
                playerName, worldName, islandX, islandY, islandZ,
                islandType, creationTime);
    }
    
        /**
         * 获取带翻译的创建时间字符串
         */
    public String getCreationTimeString() {
        // Once the age reaches a day, minutes are dropped and hours are shown as the remainder.
        // For example, 90,061,000 ms is 1 day, 1 hour and 1 minute, and prints days and hours
        // only. An age under one minute gives the "just" text.
        long currentTime = System.currentTimeMillis();
        long diff = currentTime - creationTime;
        
        long days = diff / (24 * 60 * 60 * 1000L);
        long hours = (diff % (24 * 60 * 60 * 1000L)) / (60 * 60 * 1000L);
        long minutes = (diff % (60 * 60 * 1000L)) / (60 * 1000L);
        
        if (days > 0) {
            return days + org.zalrano.ZalraNoIsland.config.Lang.t("log-time-ago-days") + hours + org.zalrano.ZalraNoIsland.config.Lang.t("log-time-ago-hours");
        } else if (hours > 0) {
            return hours + org.zalrano.ZalraNoIsland.config.Lang.t("log-time-ago-hours") + minutes + org.zalrano.ZalraNoIsland.config.Lang.t("log-time-ago-minutes");
        } else if (minutes > 0) {
            return minutes + org.zalrano.ZalraNoIsland.config.Lang.t("log-time-ago-minutes");
        } else {
            return org.zalrano.ZalraNoIsland.config.Lang.t("log-time-ago-just");
        }
    }
}
