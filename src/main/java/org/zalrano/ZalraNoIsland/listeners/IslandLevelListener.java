/*
 * Passes block breaks to IslandLevelManager.handleBlockBreak when the player is in one of the
 * named island worlds and the broken block lies within their island's square boundary. The handler
 * runs at MONITOR and ignores cancelled breaks. The boundary check finds the island through the
 * owner or member lookup, re-reads the radius from schematics.yml on each break, and logs a
 * localized warning through Lang on every fallback or failure path.
 */
package org.zalrano.ZalraNoIsland.listeners;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.database.DatabaseManager;
import org.zalrano.ZalraNoIsland.database.PlayerIslandData;
import org.zalrano.ZalraNoIsland.island.IslandLevelManager;

public class IslandLevelListener implements Listener {
    private final ZalraNoIsland plugin;
    private final IslandLevelManager levelManager;

    public IslandLevelListener(ZalraNoIsland plugin) {
        this.plugin = plugin;
        this.levelManager = plugin.getIslandLevelManager();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlock();
        Material material = block.getType();

        // 检查是否在岛屿世界中
        if (!isInIslandWorld(player)) {
            return;
        }

        // 检查是否在岛屿边界内
        if (!isInOwnIsland(player, block)) {
            return;
        }

        // 处理方块破坏的经验增加
        levelManager.handleBlockBreak(player, material);
    }

    /**
     * 检查玩家是否在岛屿世界中
     */
    private boolean isInIslandWorld(Player player) {
        String worldName = player.getWorld().getName();
        // Exact, case-sensitive match against six fixed world names; any other world gets no
        // experience.
        return worldName.equals("zalranoIslands") || worldName.equals("guyueislands") ||
               worldName.equals("zalranoIslands_end") || worldName.equals("guyueislands_end") ||
               worldName.equals("zalranoIslands_nether") || worldName.equals("guyueislands_nether");
    }

    /**
     * 检查方块是否在玩家自己的岛屿边界内
     */
    private boolean isInOwnIsland(Player player, Block block) {
        // Each break by a player without an island world or island record logs a warning before
        // returning false, so no experience is given.
        try {
            org.zalrano.ZalraNoIsland.world.WorldDataManager worldDataManager = plugin.getPluginRegister().getWorldDataManager();
            if (worldDataManager == null) {
                plugin.getLogger().warning(org.zalrano.ZalraNoIsland.config.Lang.t("warn-world-data-manager-null"));
                return false;
            }

            // 检查玩家是否有岛屿
            if (!worldDataManager.hasPlayerWorld(player.getUniqueId())) {
                plugin.getLogger().warning(org.zalrano.ZalraNoIsland.config.Lang.f("warn-player-no-island", java.util.Map.of("player", player.getName())));
                return false;
            }

            // 获取岛屿中心位置（从数据库中获取）
            DatabaseManager db = worldDataManager.getDatabaseManager();
            // Owners are looked up by their own UUID and members by their island owner's UUID.
            PlayerIslandData playerData = db.getPlayerIsland(db.hasPlayerIsland(player.getUniqueId()) ? player.getUniqueId() : db.getIslandOwnerUuidForMember(player.getUniqueId()));
            if (playerData == null) {
                plugin.getLogger().warning(org.zalrano.ZalraNoIsland.config.Lang.t("warn-cannot-get-player-island"));
                return false;
            }

            // 从schematics.yml读取岛屿边界信息
            int islandRadius = 96; // 默认半径

            try {
                File schematicsFile = new File(plugin.getDataFolder(), "schematics.yml");
                if (schematicsFile.exists()) {
                    org.bukkit.configuration.file.YamlConfiguration schematicsConfig =
                        org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(schematicsFile);

                    // 读取岛屿边界配置
                    org.bukkit.configuration.ConfigurationSection boundarySection =
                        schematicsConfig.getConfigurationSection("island_boundary");

                    if (boundarySection != null) {
                        // 读取区块半径
                        int chunksRadius = boundarySection.getInt("chunks_radius", 6);
                        // The default 6 chunks gives a half-width of 96 blocks, the same value
                        // kept when the section or file is missing or the read throws.
                        islandRadius = chunksRadius * 16; // 1区块=16格子宽
                    } else {
                        plugin.getLogger().warning(org.zalrano.ZalraNoIsland.config.Lang.f("warn-schematics-no-boundary", java.util.Map.of("radius", String.valueOf(islandRadius))));
                    }
                } else {
                    plugin.getLogger().warning(org.zalrano.ZalraNoIsland.config.Lang.f("warn-schematics-not-exist", java.util.Map.of("radius", String.valueOf(islandRadius))));
                }

            } catch (Exception e) {
                plugin.getLogger().warning(org.zalrano.ZalraNoIsland.config.Lang.f("warn-schematics-read-failed", java.util.Map.of("radius", String.valueOf(islandRadius), "error", String.valueOf(e.getMessage()))));
            }

            int centerX = playerData.getSpawnX();
            int centerZ = playerData.getSpawnZ();

            // 计算方块到中心的距离
            int blockX = block.getX();
            int blockZ = block.getZ();
            int distanceX = Math.abs(blockX - centerX);
            int distanceZ = Math.abs(blockZ - centerZ);

            // 检查是否在边界内
            return distanceX <= islandRadius && distanceZ <= islandRadius;

        } catch (Exception e) {
            plugin.getLogger().warning(org.zalrano.ZalraNoIsland.config.Lang.f("warn-island-range-error", java.util.Map.of("error", String.valueOf(e.getMessage()))));
            // After logging, the stack trace is printed and false is returned, so the break gives
            // no experience.
            e.printStackTrace();
            return false;
        }
    }
}
