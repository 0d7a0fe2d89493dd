/*
 * Main plugin class that starts and stops the island subsystems in a fixed order. onEnable starts
 * the Adventure bridge, then builds the database manager, island level manager, plugin register
 * and talent service, then shows a startup message. Failures in the bridge, startup logging and
 * talent service are swallowed so enabling goes on without them. onDisable shows the shutdown
 * message, closes the database and world data manager, and last shuts the bridge down. The getters
 * hand out these shared managers, and any of them can be null when startup stopped early.
 */
package org.zalrano.ZalraNoIsland;

import org.bukkit.plugin.java.JavaPlugin;
import org.zalrano.ZalraNoIsland.database.DatabaseManager;
import org.zalrano.ZalraNoIsland.island.IslandGenerator;
import org.zalrano.ZalraNoIsland.log.LogManager;
import org.zalrano.ZalraNoIsland.register.PluginRegister;
import org.zalrano.ZalraNoIsland.talent.TalentService;
import org.zalrano.ZalraNoIsland.util.AdventureBridge;

/**
 * 古月岛插件主类
 * 负责插件的生命周期管理和各个子系统的协调工作
 * 
 * 功能包括：
 * - 插件的初始化和清理
 * - 各个管理器的创建和管理
 * - 数据库连接的管理
 * 
 */
public final class ZalraNoIsland extends JavaPlugin {
    
    /**
     * 插件注册器
     */
    private PluginRegister pluginRegister;
    
    /**
     * 数据库管理器，处理所有数据库操作
     */
    private DatabaseManager databaseManager;
    /**
     * Stays null if database setup fails, because initializePlugin returns before reaching it.
     */
    private org.zalrano.ZalraNoIsland.island.IslandLevelManager islandLevelManager;
    /**
     * Null when TalentService construction threw, or when initialization stopped before it.
     */
    private TalentService talentService;

    /**
     * 插件启用时的初始化流程
     * 初始化Adventure桥接器、创建各个管理器
     */
    @Override
    public void onEnable() {
        // 初始化Adventure API 桥接器
        try {
            AdventureBridge.init(this);
        } catch (Throwable ignored) {
            // 忽略初始化异常，确保插件继续启动
        }

        // 初始化插件核心功能
        initializePlugin();
        
        // 显示启动消息
        try {
            LogManager.showStartupMessage(this);
        } catch (Throwable ignored) {
            // 忽略日志系统异常
        }
    }

    /**
     * 插件禁用时的清理流程
     * 关闭数据库连接、清理资源
     */
    @Override
    public void onDisable() {
        // 显示关闭消息
        LogManager.showShutdownMessage();
        
        // 执行清理操作
        cleanupPlugin();
        
        // 关闭Adventure API 桥接器
        try {
            AdventureBridge.shutdown();
        } catch (Throwable ignored) {
            // 忽略关闭异常
        }
    }
    
    /**
     * 初始化插件的核心功能
     * 包括数据库初始化、管理器创建、插件注册器初始化
     */
    private void initializePlugin() {
        try {
            // 初始化数据库
            databaseManager = new DatabaseManager(this);
            // A false result disables the plugin and returns, so the level manager, register and
            // talent service are never created.
            if (!databaseManager.initialize()) {
                getServer().getConsoleSender().sendMessage("[ZalraNoIsland] Database initialize failed");
                getServer().getPluginManager().disablePlugin(this);
                return;
            }
            
            // 初始化岛屿等级管理器
            islandLevelManager = new org.zalrano.ZalraNoIsland.island.IslandLevelManager(this);
            
            // 初始化插件注册器
            pluginRegister = new PluginRegister(this);
            // Runs only after the database is ready, so the register can rely on it.
            pluginRegister.initializePlugin();
            try {
                // Has its own catch, so a failing talent service leaves only this field null
                // instead of counting as a failed startup.
                talentService = new TalentService(this);
            } catch (Throwable ignored) {
            }
            
        } catch (Exception e) {
            // Any exception from the steps above lands here; the plugin stays enabled, with fields
            // set only up to the failing step.
            try {
                LogManager.showInitFailed(e.getMessage());
            } catch (Throwable ignored) {
            }
            e.printStackTrace();
        }
    }
    
    /**
     * 清理插件资源
     * 关闭数据库连接和世界数据管理器
     */
    private void cleanupPlugin() {
        try {
            // 关闭数据库管理器
            if (databaseManager != null) {
                databaseManager.close();
            }
            
            // 关闭世界数据管理器
            if (pluginRegister != null && pluginRegister.getWorldDataManager() != null) {
                pluginRegister.getWorldDataManager().close();
            }
            
            LogManager.showCleanupSuccess();
        } catch (Exception e) {
            LogManager.showCleanupFailed(e.getMessage());
            e.printStackTrace();
        }
    }
    
    // ===========================================
    // Getter方法
    // ===========================================
    
    /**
     * 获取岛屿生成器实例
     * @return 岛屿生成器，如果未初始化则返回null
     */
    public IslandGenerator getIslandGenerator() {
        // Returns null until the register exists, for example after a failed database setup.
        return pluginRegister != null ? pluginRegister.getIslandGenerator() : null;
    }
    
    /**
     * 获取数据库管理器实例
     * @return 数据库管理器
     */
    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }
    
    /**
     * 获取插件注册器实例
     * @return 插件注册器
     */
    public PluginRegister getPluginRegister() {
        return pluginRegister;
    }
    
    /**
     * 获取天赋服务
     */
    public TalentService getTalentService() {
        return talentService;
    }
    
    /**
     * 获取岛屿等级管理器实例
     * @return 岛屿等级管理器
     */
    public org.zalrano.ZalraNoIsland.island.IslandLevelManager getIslandLevelManager() {
        return islandLevelManager;
    }
}
