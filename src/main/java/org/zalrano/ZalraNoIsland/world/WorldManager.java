/*
 * Sets up the worlds the island plugin uses and the per-player folders on disk. The constructor
 * does all the setup once. It takes the server's first loaded world as the default and applies a
 * fixed set of game rules to it. It then loads or creates three worlds built with
 * VoidChunkGenerator (normal, nether and end), applies the same rules to any it creates, and makes
 * a playerWorlds folder under the plugin data folder. Each world step catches its own exceptions,
 * so one failure leaves only that field null, and the getters fall back to the default world or
 * look the world up by name.
 */
package org.zalrano.ZalraNoIsland.world;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.log.LogManager;

public class WorldManager {
    
    private final ZalraNoIsland plugin;
    private World islandsWorld;
    private World defaultWorld;
    private World islandsNetherWorld;
    private World islandsEndWorld;
    private File playerWorldsFolder;
    
    public WorldManager(ZalraNoIsland plugin) {
        this.plugin = plugin;
        initializeWorld();
    }
    
    private void initializeWorld() {
        try {
            // 获取默认世界
            defaultWorld = Bukkit.getWorlds().get(0);
            if (defaultWorld == null) {
                defaultWorld = Bukkit.getWorld("world");
            }
            
            if (defaultWorld == null) {
                // Throwing here goes straight to the catch below, which skips every later setup
                // step.
                throw new RuntimeException(Lang.t("log-cannot-get-default-world"));
            }
            
            // 设置默认世界的游戏规则
            applyGameRules(defaultWorld);

            // 初始化/获取岛屿虚空世界
            setupIslandsVoidWorld();
            // The nether and end steps run one after the other but do not depend on each other,
            // because each catches its own failure.
            setupIslandsNetherWorld();
            setupIslandsEndWorld();

            // 创建 playerWorlds 文件夹
            setupPlayerWorldsFolder();
            
        } catch (Exception e) {
            LogManager.error(Lang.f("log-world-system-init-failed", java.util.Map.of("error", e.getMessage())));
            e.printStackTrace();
        }
    }
    
    /**
     * Applies one fixed rule set. Time and weather stay frozen, mob, patrol and trader spawning
     * are off, fire does not spread and entities drop nothing. Players keep their inventory,
     * health regenerates, and advancements are not announced in chat.
     */
    private void applyGameRules(World world) {
        try {
            // 设置游戏规则
            setBooleanGameRule(world, GameRule.DO_DAYLIGHT_CYCLE, false);
            // Each rule goes through its own guarded setter, so a rule the server rejects does not
            // stop the rules after it.
            setBooleanGameRule(world, GameRule.DO_WEATHER_CYCLE, false);
            
            setBooleanGameRule(world, GameRule.DO_MOB_SPAWNING, false);
            setBooleanGameRule(world, GameRule.DO_PATROL_SPAWNING, false);
            setBooleanGameRule(world, GameRule.DO_TRADER_SPAWNING, false);
            
            setBooleanGameRule(world, GameRule.DO_FIRE_TICK, false);
            setBooleanGameRule(world, GameRule.DO_ENTITY_DROPS, false);
            
            setBooleanGameRule(world, GameRule.KEEP_INVENTORY, true);
            setBooleanGameRule(world, GameRule.NATURAL_REGENERATION, true);
            
            setBooleanGameRule(world, GameRule.ANNOUNCE_ADVANCEMENTS, false);
            
        } catch (Exception e) {
            LogManager.warning(Lang.f("log-world-properties-warning", java.util.Map.of("error", e.getMessage())));
        }
    }

    /**
     * 初始化/获取 zalranoIslands 虚空世界
     * 使用 WorldCreator + 自定义生成器，确保世界以虚空生成
     */
    private void setupIslandsVoidWorld() {
        try {
            // A world already loaded under this name is reused as it is, and its game rules are
            // not applied again; only a newly created world gets applyGameRules.
            World existing = Bukkit.getWorld("zalranoIslands");
            if (existing == null) {
                WorldCreator creator = new WorldCreator("zalranoIslands");
                creator.generator(new org.zalrano.ZalraNoIsland.world.VoidChunkGenerator());
                // If createWorld returns null, islandsWorld stays null, no rules are applied, and
                // getIslandsWorld returns the default world.
                islandsWorld = creator.createWorld();
                if (islandsWorld != null) {
                    // 配置游戏规则
                    applyGameRules(islandsWorld);
                }
            } else {
                islandsWorld = existing;
                LogManager.info(Lang.f("log-void-world-loaded", java.util.Map.of("world", "zalranoIslands")));
            }
        } catch (Exception e) {
            LogManager.warning(Lang.f("log-void-world-init-failed", java.util.Map.of("error", e.getMessage())));
        }
    }

    private void setupIslandsNetherWorld() {
        try {
            World existing = Bukkit.getWorld("zalranoIslands_nether");
            if (existing == null) {
                WorldCreator creator = new WorldCreator("zalranoIslands_nether");
                // Follows the same steps as the normal island world and differs only in the NETHER
                // environment and the log key used on failure.
                creator.environment(org.bukkit.World.Environment.NETHER);
                creator.generator(new org.zalrano.ZalraNoIsland.world.VoidChunkGenerator());
                islandsNetherWorld = creator.createWorld();
                if (islandsNetherWorld != null) {
                    applyGameRules(islandsNetherWorld);
                }
            } else {
                islandsNetherWorld = existing;
                LogManager.info(Lang.f("log-void-world-loaded", java.util.Map.of("world", "zalranoIslands_nether")));
            }
        } catch (Exception e) {
            LogManager.warning(Lang.f("log-nether-void-world-init-failed", java.util.Map.of("error", e.getMessage())));
        }
    }

    private void setupIslandsEndWorld() {
        try {
            World existing = Bukkit.getWorld("zalranoIslands_end");
            if (existing == null) {
                WorldCreator creator = new WorldCreator("zalranoIslands_end");
                // Same steps again, with the THE_END environment.
                creator.environment(org.bukkit.World.Environment.THE_END);
                creator.generator(new org.zalrano.ZalraNoIsland.world.VoidChunkGenerator());
                islandsEndWorld = creator.createWorld();
                if (islandsEndWorld != null) {
                    applyGameRules(islandsEndWorld);
                }
            } else {
                islandsEndWorld = existing;
                LogManager.info(Lang.f("log-void-world-loaded", java.util.Map.of("world", "zalranoIslands_end")));
            }
        } catch (Exception e) {
            LogManager.warning(Lang.f("log-end-void-world-init-failed", java.util.Map.of("error", e.getMessage())));
        }
    }

    public World getIslandsWorld() {
        // 返回岛屿世界（若不可用，则回退到默认世界）
        return islandsWorld != null ? islandsWorld : defaultWorld;
    }

    public World getIslandsNetherWorld() {
        // Unlike getIslandsWorld, this does not fall back to the default world. If setup failed it
        // looks the world up by name again, which can return null.
        return islandsNetherWorld != null ? islandsNetherWorld : Bukkit.getWorld("zalranoIslands_nether");
    }

    public World getIslandsEndWorld() {
        return islandsEndWorld != null ? islandsEndWorld : Bukkit.getWorld("zalranoIslands_end");
    }
    
    /**
     * 安全地设置布尔类型的游戏规则
     */
    
    private void setBooleanGameRule(World world, GameRule<Boolean> gameRule, boolean value) {
        try {
            // Catching the error per rule keeps one failed rule from aborting the rest of
            // applyGameRules.
            world.setGameRule(gameRule, value);
        } catch (Exception e) {
            LogManager.warning(Lang.f("log-game-rule-set-failed", java.util.Map.of("rule", gameRule.getName(), "error", e.getMessage())));
        }
    }
    
    private void setupPlayerWorldsFolder() {
        try {
            // The field is set before the existence check, so getPlayerWorldFolder gets a parent
            // whenever this method runs, whether or not mkdirs succeeds.
            playerWorldsFolder = new File(plugin.getDataFolder(), "playerWorlds");
            if (!playerWorldsFolder.exists()) {
                playerWorldsFolder.mkdirs();
                LogManager.info(Lang.f("log-player-worlds-folder-created", java.util.Map.of("path", playerWorldsFolder.getAbsolutePath())));
            }
        } catch (Exception e) {
            LogManager.error(Lang.f("log-player-worlds-folder-creation-failed", java.util.Map.of("error", e.getMessage())));
        }
    }
    
    public World getDefaultWorld() {
        return defaultWorld;
    }
    
    public File getPlayerWorldsFolder() {
        return playerWorldsFolder;
    }
    
    public File getPlayerWorldFolder(UUID playerUUID) {
        // The folder is named by the UUID's string form; for example, a player's UUID
        // 123e4567-e89b-12d3-a456-426614174000 maps to
        // playerWorlds/123e4567-e89b-12d3-a456-426614174000.
        return new File(playerWorldsFolder, playerUUID.toString());
    }
    
    /**
     * Returns true when the folder already exists. It returns false when it cannot be made or an
     * exception is thrown.
     */
    public boolean createPlayerWorldFolder(UUID playerUUID) {
        try {
            File playerFolder = getPlayerWorldFolder(playerUUID);
            if (!playerFolder.exists()) {
                // A failed mkdirs returns false without logging; only a successful creation is
                // logged.
                if (!playerFolder.mkdirs()) return false;
                LogManager.info(Lang.f("log-player-world-folder-created", java.util.Map.of("folder", playerFolder.getName())));
                return true;
            }
            return true;
        } catch (Exception e) {
            // String.valueOf turns a null exception message into text, because Map.of does not
            // accept null values.
            LogManager.error(Lang.f("log-player-world-folder-creation-failed", java.util.Map.of("error", String.valueOf(e.getMessage()))));
            return false;
        }
    }
    
    /**
     * A folder that does not exist counts as success; one that stays returns false.
     */
    public boolean deletePlayerWorldFolder(UUID playerUUID) {
        try {
            File playerFolder = getPlayerWorldFolder(playerUUID);
            if (playerFolder.exists()) {
                // Success depends only on whether the top folder itself is gone, since
                // deleteDirectory reports just that final delete.
                if (!deleteDirectory(playerFolder)) return false;
                LogManager.info(Lang.f("log-player-world-folder-deleted", java.util.Map.of("folder", playerFolder.getName())));
                return true;
            }
            return true;
        } catch (Exception e) {
            LogManager.error(Lang.f("log-player-world-folder-deletion-failed", java.util.Map.of("error", String.valueOf(e.getMessage()))));
            return false;
        }
    }
    
    /**
     * Deletes depth first because File.delete removes only empty directories. The results for
     * child files and subfolders are ignored, so any child left behind makes the last
     * directory.delete() fail and return false. A directory that does not exist also returns
     * false, which is why callers check exists() first.
     */
    private boolean deleteDirectory(File directory) {
        if (directory.exists()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteDirectory(file);
                    } else {
                        file.delete();
                    }
                }
            }
            return directory.delete();
        }
        return false;
    }
}
