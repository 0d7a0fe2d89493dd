/*
 * Deletes an island in two steps: a bare call checks ownership and only prints a confirmation
 * prompt, and the "confirm" argument runs the deletion, while "admin <name>" runs the same
 * deletion for an online target. A deletion first queues block clearing, stopping the particle
 * barrier and a teleport to the default world on the main thread. It then removes the stored world
 * record on a background thread. Only if that succeeds does it reset spirit data, delete the world
 * folder and queue a main-thread reset of inventory, four potion effects and max health.
 */
package org.zalrano.ZalraNoIsland.commands;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.config.SchematicConfig;
import org.zalrano.ZalraNoIsland.log.LogManager;
import org.zalrano.ZalraNoIsland.world.IslandClearer;
import org.zalrano.ZalraNoIsland.world.PlayerWorldData;
import org.zalrano.ZalraNoIsland.world.WorldDataManager;

/**
 * 删除玩家世界命令
 * 删除玩家的岛屿世界和相关数据
 */
public class DeleteIslandCommand implements CommandExecutor {
    
    /**
     * Used both as the scheduler owner for every runTask call and as the entry point to the
     * registry, island generator and world manager.
     */
    private final ZalraNoIsland plugin;
    /**
     * Supplies the database ownership check, the per-player world records and the inventory
     * manager used during deletion.
     */
    private final WorldDataManager worldDataManager;
    
    public DeleteIslandCommand(ZalraNoIsland plugin, WorldDataManager worldDataManager) {
        this.plugin = plugin;
        this.worldDataManager = worldDataManager;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only players are accepted, because every branch acts on or teleports a Player.
        if (!(sender instanceof Player)) {
            sender.sendMessage(Lang.t("cmd-only-player"));
            return true;
        }
    Player player = (Player) sender;
        
        // 检查权限
        if (!player.hasPermission("guyueisland.delete")) {
            player.sendMessage(Lang.t("no-permission-delete"));
            return true;
        }
        
        // Routing is by argument count and text: no args shows the prompt, one "confirm" deletes,
        // two starting with "admin" deletes another player's island, and anything else shows help;
        // for example "admin Steve" has length 2 and takes the admin branch.
        if (args.length == 0) {
            // 删除自己的岛屿
            if (!worldDataManager.getDatabaseManager().hasPlayerIsland(player.getUniqueId()) && !player.hasPermission("guyueisland.admin")) {
                player.sendMessage(Lang.t("not-owner-cannot-delete"));
                return true;
            }
            deleteOwnIsland(player);
        } else if (args.length == 1 && args[0].equalsIgnoreCase("confirm")) {
            // 确认删除岛屿
            if (!worldDataManager.getDatabaseManager().hasPlayerIsland(player.getUniqueId()) && !player.hasPermission("guyueisland.admin")) {
                player.sendMessage(Lang.t("not-owner-cannot-delete"));
                return true;
            }
            confirmDeleteIsland(player);
        } else if (args.length == 2 && args[0].equalsIgnoreCase("admin")) {
            // 管理员删除其他玩家的岛屿
            if (!player.hasPermission("guyueisland.admin")) {
                player.sendMessage(Lang.t("no-permission-admin"));
                return true;
            }
            String targetPlayerName = args[1];
            deleteOtherPlayerIsland(player, targetPlayerName);
        } else {
            // 显示帮助信息
            showHelp(player);
        }
        
        // Returning true in every path keeps Bukkit from printing the command's usage text.
        return true;
    }
    
    /**
     * 删除自己的岛屿
     */
    private void deleteOwnIsland(Player player) {
        // Nothing is deleted here; this only validates that a world record exists and tells the
        // player to run the confirm form.
        UUID playerUuid = player.getUniqueId();
        
        if (!worldDataManager.hasPlayerWorld(playerUuid)) {
            player.sendMessage(Lang.t("no-island"));
            return;
        }
        
        // 确认删除
        player.sendMessage(Lang.t("delete-confirm-ask"));
        player.sendMessage(Lang.t("delete-confirm-warning"));
        player.sendMessage(Lang.t("delete-confirm-usage"));
        
        // 记录删除请求
        LogManager.info(Lang.t("log-delete-request").replace("{player}", player.getName()));
    }
    
    /**
     * 确认删除岛屿
     */
    public void confirmDeleteIsland(Player player) {
        // Public, so it can be reached from outside the command; it repeats the hasPlayerWorld
        // check itself rather than relying on onCommand.
        UUID playerUuid = player.getUniqueId();
        
        if (!worldDataManager.hasPlayerWorld(playerUuid)) {
            player.sendMessage(Lang.t("no-island"));
            return;
        }
        
        // 获取岛屿数据
        PlayerWorldData worldData = worldDataManager.getPlayerWorld(playerUuid);
        // A record can still come back null after hasPlayerWorld returned true, so this second
        // check stops the deletion before anything is scheduled.
        if (worldData == null) {
            player.sendMessage(Lang.t("get-data-failed"));
            return;
        }
        
    // 开始删除过程
    player.sendMessage(Lang.t("delete-starting"));
        
        // 在后台线程中执行删除操作
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The outer task runs off the main thread so data and folder deletion do not stall the
            // server, and every world, entity and inventory action is handed back to the main
            // thread with runTask. worldData was captured before scheduling, so the queued
            // clearing still has the island coordinates after deletePlayerWorld removes the
            // record.
            try {
                // 先在主线程中清理岛屿并传送玩家
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // 清理岛屿方块和停止粒子屏障
                    deleteIslandBlocks(worldData);
                    // The barrier is keyed by the player's UUID, not by the world, so it is
                    // stopped separately from the block clearing.
                    plugin.getIslandGenerator().stopParticleBarrier(playerUuid);
                    
                    // 传送玩家到默认世界
                    World spawnWorld = plugin.getPluginRegister().getWorldManager().getDefaultWorld();
                    // If no default world is available the player is not moved but deletion still
                    // proceeds.
                    if (spawnWorld != null) {
                        Location spawn = spawnWorld.getSpawnLocation();
                        player.teleport(spawn);
                    }
                });
                
                // 删除玩家世界数据
                boolean success = worldDataManager.deletePlayerWorld(playerUuid);
                
                // Everything below is gated on the record deletion succeeding; on failure only a
                // message is sent and the folder, spirit data and inventory are left alone.
                if (success) {
                    // 删除与灵魂系统相关的数据与隐藏NPC（防止残留）
                    try {
                        // hideAll touches entities, so it is queued on the main thread, while the
                        // store writes run here on the background thread. Catching Throwable keeps
                        // a spirit-system failure from skipping folder deletion and the inventory
                        // reset.
                        var mgr = plugin.getPluginRegister().getOrCreateSpiritManager();
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            try { mgr.hideAll(playerUuid); } catch (Throwable ignored) {}
                        });
                        var store = mgr.getStore();
                        // Spirit state goes back to a count of 0, level 1 and no follow target.
                        store.setCount(playerUuid, 0);
                        store.setLevel(playerUuid, 1);
                        store.setFollowTarget(playerUuid, null);
                    } catch (Throwable ignored) {}

                    // 删除玩家世界文件夹
                    plugin.getPluginRegister().getWorldManager().deletePlayerWorldFolder(playerUuid);
                    
                    // 在主线程中同步清理背包物品
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // Wrapped so that a failed message send cannot skip the inventory clearing
                        // that follows.
                        try {
                            player.sendMessage(Lang.t("clear-inventory-warning"));
                        } catch (Throwable ignored) {}
                        // 清理玩家背包物品
                        worldDataManager.getInventoryManager().clearPlayerInventoryInGame(player);
                        
                        // 重置玩家的药水效果
                        try {
                            // Only these four effect types are removed; any other active effect
                            // stays on the player.
                            player.removePotionEffect(org.bukkit.potion.PotionEffectType.SPEED);
                            player.removePotionEffect(org.bukkit.potion.PotionEffectType.FAST_DIGGING);
                            player.removePotionEffect(org.bukkit.potion.PotionEffectType.INCREASE_DAMAGE);
                            player.removePotionEffect(org.bukkit.potion.PotionEffectType.JUMP);
                        } catch (Throwable ignored) {}
                        
                        // 重置玩家的血量上限（通过NMS）
                        try {
                            var nms = plugin.getPluginRegister().getNms();
                            // Max health is set back to 20.0 through the version-specific helper,
                            // and the step is skipped when no such helper is registered.
                            if (nms != null) nms.setMaxHealth(player, 20.0);
                        } catch (Throwable ignored) {}
                        
                        // Reached only on the success path, after inventory, effects and health
                        // have been reset.
                        player.sendMessage(Lang.t("delete-complete"));
                        LogManager.success(Lang.t("log-delete-success").replace("{player}", player.getName()));
                    });
                } else {
                    player.sendMessage(Lang.t("delete-failed"));
                }
                
            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null" rather than
                // failing inside the replace call.
                LogManager.error(Lang.t("log-delete-error").replace("{error}", String.valueOf(e.getMessage())));
                player.sendMessage(Lang.t("delete-error"));
            }
        });
    }
    
    
    /**
     * 管理员删除其他玩家的岛屿
     */
    private void deleteOtherPlayerIsland(Player admin, String targetPlayerName) {
        // 获取目标玩家
        Player targetPlayer = Bukkit.getPlayer(targetPlayerName);
        // Only online players can be resolved by name here, so an offline target's island cannot
        // be deleted through this branch.
        if (targetPlayer == null) {
            admin.sendMessage(Lang.t("player-not-online").replace("{player}", targetPlayerName));
            return;
        }
        
        UUID targetUuid = targetPlayer.getUniqueId();
        
        // The target must have a world record; the database ownership check used for self-deletion
        // is not applied to admin targets.
        if (!worldDataManager.hasPlayerWorld(targetUuid)) {
            admin.sendMessage(Lang.t("target-no-island").replace("{player}", targetPlayerName));
            return;
        }
        
        // 获取目标玩家岛屿数据
        PlayerWorldData worldData = worldDataManager.getPlayerWorld(targetUuid);
        if (worldData == null) {
            admin.sendMessage(Lang.t("get-target-data-failed").replace("{player}", targetPlayerName));
            return;
        }
        
    // 开始删除过程
    admin.sendMessage(Lang.t("admin-delete-starting").replace("{player}", targetPlayerName));
        
        // 在后台线程中执行删除操作
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Same thread split as the self-deletion path, but messages go to the admin and the
            // target UUID is used for every lookup.
            try {
                // 先在主线程中清理岛屿并传送目标玩家
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // 清理岛屿方块和停止粒子屏障
                    deleteIslandBlocks(worldData);
                    plugin.getIslandGenerator().stopParticleBarrier(targetUuid);
                    
                    // 传送目标玩家到默认世界
                    World spawnWorld = plugin.getPluginRegister().getWorldManager().getDefaultWorld();
                    // The target may log off between scheduling and this tick, so the teleport is
                    // skipped unless they are still online.
                    if (spawnWorld != null && targetPlayer.isOnline()) {
                        targetPlayer.teleport(spawnWorld.getSpawnLocation());
                    }
                });
                
                // 删除目标玩家的世界数据
                boolean success = worldDataManager.deletePlayerWorld(targetUuid);
                
                if (success) {
                    // 删除与灵魂系统相关的数据与隐藏NPC
                    try {
                        var mgr = plugin.getPluginRegister().getOrCreateSpiritManager();
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            try { mgr.hideAll(targetUuid); } catch (Throwable ignored) {}
                        });
                        var store = mgr.getStore();
                        store.setCount(targetUuid, 0);
                        store.setLevel(targetUuid, 1);
                        store.setFollowTarget(targetUuid, null);
                    } catch (Throwable ignored) {}

                    // 删除目标玩家世界文件夹
                    plugin.getPluginRegister().getWorldManager().deletePlayerWorldFolder(targetUuid);

                    // 在主线程中同步清理目标玩家的背包物品和效果
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // 清理目标玩家背包物品
                        worldDataManager.getInventoryManager().clearPlayerInventoryInGame(targetPlayer);
                        
            // 重置目标玩家的药水效果
            try {
                // As in the self-deletion path, only these four effect types are cleared from the
                // target.
                targetPlayer.removePotionEffect(org.bukkit.potion.PotionEffectType.SPEED);
                targetPlayer.removePotionEffect(org.bukkit.potion.PotionEffectType.FAST_DIGGING);
                targetPlayer.removePotionEffect(org.bukkit.potion.PotionEffectType.INCREASE_DAMAGE);
                targetPlayer.removePotionEffect(org.bukkit.potion.PotionEffectType.JUMP);
            } catch (Throwable ignored) {}
                        
                        // 重置玩家的血量上限
                        try {
                            var nms = plugin.getPluginRegister().getNms();
                            // Skipped when no version-specific helper is available; the rest of
                            // the reset has already run by then.
                            if (nms != null) nms.setMaxHealth(targetPlayer, 20.0);
                        } catch (Throwable ignored) {}
                        
                        // Both the admin and the target are told, and the log records both names.
                        admin.sendMessage(Lang.t("admin-delete-complete").replace("{player}", targetPlayerName));
                        targetPlayer.sendMessage(Lang.t("island-deleted-by-admin"));
                        LogManager.success(Lang.t("log-admin-delete-success").replace("{admin}", admin.getName()).replace("{player}", targetPlayerName));
                    });
                } else {
                    admin.sendMessage(Lang.t("admin-delete-failed").replace("{player}", targetPlayerName));
                }
                
            } catch (Exception e) {
                // Failures are logged and only the admin is messaged; the target is not told.
                LogManager.error(Lang.t("log-admin-delete-error").replace("{error}", String.valueOf(e.getMessage())));
                admin.sendMessage(Lang.t("admin-delete-error"));
            }
        });
    }
    
    /**
     * 删除岛屿方块
     */
    private void deleteIslandBlocks(PlayerWorldData worldData) {
        try {
            // The world is looked up by its stored name; if it is not loaded, no blocks are
            // cleared, but the caller still goes on to delete the record and folder.
            World world = Bukkit.getWorld(worldData.getWorldName());
            if (world == null) {
                LogManager.warning(Lang.t("log-world-not-found").replace("{world}", worldData.getWorldName()));
                return;
            }
            
            // 获取岛屿中心坐标
            int centerX = worldData.getIslandX();
            int centerY = worldData.getIslandY();
            int centerZ = worldData.getIslandZ();
            
            /* 使用通用 IslandClearer 统一实现清理 */
            int coreRadius = 48;
            int boundaryRadius = 96;
            try {
                // 若配置存在, 按边界区块半径动态放大
                SchematicConfig cfg = plugin.getPluginRegister().getSchematicConfig();
                if (cfg != null) {
                    boundaryRadius = Math.max(boundaryRadius, cfg.getBoundaryChunksRadius() * 16);
                }
            } catch (Exception ignored) {}
            IslandClearer.clearIslandAreaCompletely(plugin, world, new Location(world, centerX, centerY, centerZ), coreRadius, boundaryRadius);
            LogManager.info(Lang.t("log-clear-requested")
                    .replace("{x}", String.valueOf(centerX))
                    .replace("{y}", String.valueOf(centerY))
                    .replace("{z}", String.valueOf(centerZ)));
            
        } catch (Exception e) {
            // Errors are logged and swallowed, so a clearing failure never stops the deletion
            // steps queued after it.
            LogManager.error(Lang.t("log-clear-error").replace("{error}", String.valueOf(e.getMessage())));
        }
    }
    
    /**
     * 显示帮助信息
     */
    private void showHelp(Player player) {
    player.sendMessage(Lang.t("delete-help-title"));
    player.sendMessage(Lang.t("delete-help-own"));
    player.sendMessage(Lang.t("delete-help-confirm"));
        
        // The admin usage line is shown only to players who could use it.
        if (player.hasPermission("guyueisland.admin")) {
            player.sendMessage(Lang.t("delete-help-admin"));
        }
        
    player.sendMessage(Lang.t("delete-help-warning"));
    }
}
