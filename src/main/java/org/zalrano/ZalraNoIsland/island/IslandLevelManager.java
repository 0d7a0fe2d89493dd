/*
 * Loads island-level.yml into lookup maps for per-block experience, per-block chances, level
 * thresholds and level rewards, then turns block breaks and direct grants into island experience.
 * A block break passes a material check, a chance roll, a per-player cooldown and owner
 * resolution, where a member is credited to the owner's island. addExperience then adds the gain,
 * raises the level by at most one when the threshold is met and the boss check allows it, runs the
 * reward and saves. The cooldown map is shared by both experience paths and is stamped only after
 * a successful save. The getters read these maps and the live config on every call, so they
 * reflect the last load.
 */
package org.zalrano.ZalraNoIsland.island;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.boss.IslandBossManager;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.database.DatabaseManager;
import org.zalrano.ZalraNoIsland.database.PlayerIslandData;
import org.zalrano.ZalraNoIsland.log.LogManager;

/**
 * 等级系统管理器
 * 负责处理挖矿获得经验、升级检查、升级奖励等功能
 */
public class IslandLevelManager {
    
    /**
     * Kept so resources, the logger, the server, the plugin registry and the data folder can be
     * reached after construction.
     */
    private final ZalraNoIsland plugin;
    /**
     * Fetched from the plugin once in the constructor and kept, so the plugin has to hold its
     * database manager before this manager is built.
     */
    private final DatabaseManager databaseManager;
    /**
     * Not final because loadConfig replaces it on every reload; the getters below read from
     * whichever object was loaded last.
     */
    private FileConfiguration config;
    
    // 方块-经验映射
    private final Map<Material, Integer> breakExpMap = new HashMap<>();
    // 方块-概率映射（仅含配置了 chance 的方块）
    private final Map<Material, Double> breakChanceMap = new HashMap<>();
    // 简易冷却：记录最近一次经验增加的时间戳（毫秒）
    private final Map<UUID, Long> lastExpTs = new ConcurrentHashMap<>();
    
    // 等级经验需求
    private final Map<Integer, Long> levelExpRequirements = new HashMap<>();
    
    // 等级奖励
    private final Map<Integer, LevelReward> levelRewards = new HashMap<>();
    
    /**
     * Loading happens here, so the maps are filled before any break or grant reaches this manager.
     */
    public IslandLevelManager(ZalraNoIsland plugin) {
        this.plugin = plugin;
        this.databaseManager = plugin.getDatabaseManager();
        loadConfig();
    }
    
    /**
     * 加载等级配置文件
     */
    private void loadConfig() {
        // The file lives in the plugin's data folder; when it is absent, the bundled default is
        // copied out first so loading always has a file to read.
        File configFile = new File(plugin.getDataFolder(), "island-level.yml");
        
        if (!configFile.exists()) {
            plugin.saveResource("island-level.yml", false);
        }
        
        // Every map is rebuilt from this object, and the many getters further down keep reading it
        // directly.
        config = YamlConfiguration.loadConfiguration(configFile);
        LogManager.detail(Lang.t("log-level-config-loaded"));
        
        // Both loaders clear their maps before filling them, so calling this again on reload drops
        // entries that were removed from the file.
        loadExperienceConfig();
        loadLevelConfig();
    }
    
    /**
     * 加载经验配置
     */
    private void loadExperienceConfig() {
        // Cleared first so a block removed from the file no longer gives experience after a
        // reload.
        breakExpMap.clear();
        breakChanceMap.clear();
        
        // 加载挖矿经验配置
        ConfigurationSection breakSection = config.getConfigurationSection("experience.break");
        if (breakSection != null) {
            // Only the direct children of experience.break are walked; each key is a block name,
            // and its value is either a plain number or a section.
            for (String materialName : breakSection.getKeys(false)) {
                try {
                    // Names are upper-cased before lookup, so "diamond_ore" and "DIAMOND_ORE"
                    // resolve to the same material; an unknown name throws and is logged below
                    // instead of stopping the loop.
                    Material material = Material.valueOf(materialName.toUpperCase());
                    
                    // 检查是否是新的配置结构（包含chance等参数）
                    ConfigurationSection materialSection = breakSection.getConfigurationSection(materialName);
                    // A section value means the extended form with exp and an optional chance; a
                    // plain value falls to the else branch.
                    if (materialSection != null) {
                        // 新结构：方块.经验值
                        int exp = materialSection.getInt("exp", 1);
                        breakExpMap.put(material, exp);
                        // The chance is recorded only when the key exists, so shouldGiveExperience
                        // can tell "no per-block chance" (absent from the map) from a configured
                        // one.
                        if (materialSection.contains("chance")) breakChanceMap.put(material, materialSection.getDouble("chance", 1.0));
                    } else {
                        // 兼容旧结构：方块: 经验值
                        int exp = breakSection.getInt(materialName, 1);
                        breakExpMap.put(material, exp);
                    }
                } catch (IllegalArgumentException e) {
                    // The bad entry is skipped and loading continues with the next block.
                    plugin.getLogger().warning(Lang.f("log-invalid-material", Map.of("material", materialName)));
                }
            }
        }
        
    }
    
    /**
     * 加载等级配置
     */
    private void loadLevelConfig() {
        // Cleared first so levels or rewards taken out of the file stop applying after a reload.
        levelExpRequirements.clear();
        levelRewards.clear();
        
        // 加载等级经验需求
        ConfigurationSection expSection = config.getConfigurationSection("levels.exp-requirements");
        if (expSection != null) {
            for (String levelStr : expSection.getKeys(false)) {
                try {
                    // Keys must be whole numbers; a key such as "lv3" is logged and skipped.
                    int level = Integer.parseInt(levelStr);
                    // getLong gives 0 for a value that is not a number, so such a level counts as
                    // reached from zero experience.
                    long exp = expSection.getLong(levelStr);
                    levelExpRequirements.put(level, exp);
                } catch (NumberFormatException e) {
                    plugin.getLogger().warning(Lang.f("log-invalid-level", Map.of("level", levelStr)));
                }
            }
        }
        
        // 加载等级奖励
        ConfigurationSection rewardsSection = config.getConfigurationSection("levels.rewards");
        if (rewardsSection != null) {
            // Rewards are keyed by level independently of the requirement table, so a reward can
            // exist for a level with no threshold and then never fires.
            for (String levelStr : rewardsSection.getKeys(false)) {
                try {
                    int level = Integer.parseInt(levelStr);
                    ConfigurationSection rewardSection = rewardsSection.getConfigurationSection(levelStr);
                    
                    if (rewardSection != null) {
                        double money = rewardSection.getDouble("money", 0);
                        String message = rewardSection.getString("message", "");
                        boolean broadcast = rewardSection.getBoolean("broadcast", false);
                        
                        // 加载升级命令
                        List<String> commands = new ArrayList<>();
                        // Commands are copied into a fresh list, so a reward without a commands
                        // key gets an empty list rather than null.
                        if (rewardSection.contains("commands")) {
                            for (String command : rewardSection.getStringList("commands")) {
                                commands.add(command);
                            }
                        }
                        
                        levelRewards.put(level, new LevelReward(money, message, broadcast, commands));
                    }
                } catch (NumberFormatException e) {
                    plugin.getLogger().warning(Lang.f("log-invalid-level", Map.of("level", levelStr)));
                }
            }
        }
    }
    
    /**
     * 处理方块破坏事件
     * @param player 破坏方块的玩家
     * @param material 破坏的方块类型
     */
    public void handleBlockBreak(Player player, Material material) {
        // 检查是否是需要经验的方块
        if (!breakExpMap.containsKey(material)) {
            return;
        }

        // 检查全局概率
        if (!shouldGiveExperience(material)) {
            return;
        }

        // 通用冷却
        if (!passGlobalCooldown(player.getUniqueId())) return;

        // 获取玩家岛屿数据
        UUID playerUuid = player.getUniqueId();
        // A player with their own island is credited to it; otherwise the island they belong to as
        // a member is used, and null means neither.
        UUID ownerUuid = databaseManager.hasPlayerIsland(playerUuid) ? playerUuid : databaseManager.getIslandOwnerUuidForMember(playerUuid);
        if (ownerUuid == null) return;
        PlayerIslandData islandData = databaseManager.getPlayerIsland(ownerUuid);
        if (islandData == null) {
            return; // 玩家没有岛屿，不获得经验
        }
        // Safe to unbox because the containsKey check above guarantees an entry for this material.
        int expGained = breakExpMap.get(material);

        // 应用经验范围
        expGained = applyRandomExpRange(expGained);

        // 添加经验并检查升级
        addExperience(player, islandData, expGained);
    }
    
    /**
     * 检查是否应该给予经验（基于概率）
     * @param material 方块类型
     * @return 是否给予经验
     */
    private boolean shouldGiveExperience(Material material) {
        // 获取全局概率
        double globalChance = config.getDouble("experience.global.chance", 1.0);

        // 应用全局概率
        if (Math.random() > globalChance) {
            return false;
        }
        
        // 检查特定方块的概率配置（加载时按大写的方块名记下，键怎么写都能找到）
        Double materialChance = breakChanceMap.get(material);
        if (materialChance != null) {
            // A second, independent roll; with global 0.5 and block 0.5 the combined odds are
            // about 0.25.
            return Math.random() <= materialChance;
        }
        
        // 如果没有特定配置，默认给予经验
        return true;
    }

    /**
     * 应用随机经验范围
     * @param baseExp 基础经验值
     * @return 应用随机范围后的经验值
     */
    private int applyRandomExpRange(int baseExp) {
        // 从全局配置获取随机经验范围
        int minExp = config.getInt("experience.global.min_exp", 1);
        // When max_exp is not configured it defaults to the base, so the clamp keeps the result at
        // the base: base 5, min 1 gives a sum of 5 to 9, clamped back to 5.
        int maxExp = config.getInt("experience.global.max_exp", baseExp);
        
        // 防御性处理：确保 min<=max 且非负
        if (minExp < 0) minExp = 0;
        // A negative min becomes 0, and a max below min is raised to min, so the clamp at the end
        // never has an empty interval.
        if (maxExp < minExp) maxExp = minExp;
        
        // 如果min和max相同，直接返回固定值
        if (minExp >= maxExp) {
            // When min equals max the base is returned unclamped, so min 3, max 3 with base 10
            // still yields 10.
            return baseExp;
        }
        
        // 在min和max之间随机额外的经验
        int range = maxExp - minExp;
        if (range <= 0) {
            return baseExp; // 防止负数或零范围
        }
        
        // Multiplying by range + 1 and truncating makes both 0 and range reachable, each bonus
        // being about equally likely.
        int randomBonus = (int) (Math.random() * (range + 1));
        
        int result = baseExp + randomBonus;
        
        // 确保结果在合理范围内
        return Math.max(minExp, Math.min(maxExp, result));
    }
    
    /**
     * 添加经验并检查升级
     * @param player 玩家
     * @param islandData 岛屿数据
     * @param expGained 获得的经验
     */
    private void addExperience(Player player, PlayerIslandData islandData, int expGained) {
        // Old values are read before addExp, so the level test below compares against the stored
        // level, not one that the update might alter.
        long currentExp = islandData.getIslandExp();
        int currentLevel = islandData.getIslandLevel();
        
        // 更新经验
        long newExp = currentExp + expGained;
        // Continues from the object returned by addExp; every later change reassigns updatedData
        // and is what gets saved.
        PlayerIslandData updatedData = islandData.addExp(expGained);
        
        // 检查是否升级
        // One level at a time: a gain never raises the island past its stored level + 1, so each
        // level waits for its own boss and pays its own reward.
        int newLevel = Math.min(calculateLevel(newExp), currentLevel + 1);
        // When the level-up is refused, the experience is still kept, so each later gain repeats
        // this check and message until the boss is beaten.
        if (newLevel > currentLevel) {
            // 升级受Boss门禁限制：未击败对应等级Boss则只加经验，不更新等级
            try {
                 java.util.UUID ownerUuid = islandData.getPlayerUuid();
                 org.zalrano.ZalraNoIsland.boss.IslandBossManager bossMgr = plugin.getPluginRegister().getBossManager();
                 // With no boss manager registered, the gate is skipped and the level is granted
                 // directly in the else branch.
                 if (bossMgr != null) {
                    // The defeat record is looked up by the island owner's UUID, not the acting
                    // member's, so one defeat unlocks the level for the whole island.
                    boolean defeated = plugin.getDatabaseManager().isBossDefeated(ownerUuid, newLevel);
                    if (!defeated) {
                        player.sendMessage("§c升级被阻止：请先击败对应等级的Boss！");
                        player.sendMessage("§e提示: §7使用 §f/is boss start " + newLevel + " §7发起挑战");
                    } else {
                        updatedData = updatedData.setLevel(newLevel);
                        handleLevelUp(player, newLevel);
                    }
                } else {
                    updatedData = updatedData.setLevel(newLevel);
                    handleLevelUp(player, newLevel);
                }
            } catch (Throwable ignored) {
                // A reward step that threw after the level was set does not run again.
                if (updatedData.getIslandLevel() < newLevel) {
                    updatedData = updatedData.setLevel(newLevel);
                    handleLevelUp(player, newLevel);
                }
            }
        }

        // 保存到数据库（校验结果）
        boolean saved = databaseManager.savePlayerIsland(updatedData);
        if(!saved) {
            plugin.getLogger().warning(Lang.f("log-save-player-island-failed-with-player", Map.of("player", player.getName())));
            player.sendMessage(Lang.t("save-exp-failed"));
            // 不更新冷却，允许后续重试
            return;
        }

        // 发送经验获得消息
        player.sendMessage(Lang.f("level-exp-gained", Map.of("exp", String.valueOf(expGained))));

        // 冷却时间戳更新
        lastExpTs.put(player.getUniqueId(), System.currentTimeMillis());
    }
    
    // =================== 只读查询 API（供命令/GUI使用） ===================
    /** 获取某等级所需的总经验（可能为 null 表示未配置） */
    public Long getExpForLevel(int level) {
        // Returns null for an unconfigured level rather than 0, so callers can tell a gap from a
        // zero threshold.
        return levelExpRequirements.get(level);
    }
    
    /** 最大等级（以配置中最高等级为准） */
    public int getMaxLevel() {
        // Returns 0 when no levels are configured, which makes getNextLevelThreshold return null
        // for every level 0 or above.
        int max = 0;
        for (Integer lv : levelExpRequirements.keySet()) {
            if (lv != null && lv > max) max = lv;
        }
        return max;
    }
    
    /** 给定总经验，计算等级 */
    public int calculateLevelFromExp(long exp) {
        // 基于升序等级需求计算当前等级
        java.util.List<Integer> levels = new java.util.ArrayList<>(levelExpRequirements.keySet());
        java.util.Collections.sort(levels);
        int level = 0;
        for (Integer lv : levels) {
            Long req = levelExpRequirements.get(lv);
            // A null threshold ends the scan, so levels after it are not reached.
            if (req == null) break;
            if (exp >= req) level = lv; else break;
        }
        return level;
    }
    
    /** 获取下一等级的所需总经验，若已是最大等级返回 null */
    public Long getNextLevelThreshold(int currentLevel) {
        int max = getMaxLevel();
        // At or above the highest configured level there is no next threshold; below it, a gap in
        // the table also yields null from getExpForLevel.
        if (currentLevel >= max) return null;
        return getExpForLevel(currentLevel + 1);
    }
    
    /** 距离下一等级还需要多少经验；若已满级返回 0 */
    public long getRemainingToNext(int curLevel, long currentExp) {
        Long next = getNextLevelThreshold(curLevel);
        if (next == null) return 0L;
        // Clamped at 0 so experience beyond the next threshold, such as a boss-blocked level, does
        // not show a negative remainder.
        long remain = next - currentExp;
        return Math.max(0, remain);
    }
    
    /** 当前等级进度百分比（0-100） */
    public int getProgressPercent(int curLevel, long currentExp) {
        Long curBase = getExpForLevel(curLevel);
        // A level without its own threshold, such as level 0, starts counting from 0 experience.
        if (curBase == null) curBase = 0L;
        Long next = getNextLevelThreshold(curLevel);
        // With no next level, or a next threshold not above the current one, the bar is shown as
        // full to avoid dividing by zero or a negative span.
        if (next == null || next <= curBase) return 100;
        double span = (next - curBase);
        double progressed = (currentExp - curBase);
        // The ratio is clamped to [0, 1] before scaling, so values outside the span still report 0
        // to 100.
        return (int)Math.floor(Math.max(0, Math.min(1.0, progressed / span)) * 100.0);
    }
    
    /** 返回挖矿经验映射的只读快照，供界面展示 */
    public Map<Material, Integer> getBreakExpMapSnapshot() {
        // A copy, so changes made by the caller do not alter the map that handleBlockBreak reads.
        return new HashMap<>(breakExpMap);
    }
    
    // =================== 通用经验入口（钓鱼/繁殖/配方等） ===================
    /**
     * 直接为某玩家增加经验（会自动解析其所属岛屿，应用冷却与升级规则）。
     */
    public void grantExperience(Player player, int expGained) {
        // Zero or negative amounts are ignored, so this path can never remove experience.
        if (player == null || expGained <= 0) return;
        if (!passGlobalCooldown(player.getUniqueId())) return;
        // 解析岛屿
        UUID playerUuid = player.getUniqueId();
        UUID ownerUuid = databaseManager.hasPlayerIsland(playerUuid) ? playerUuid : databaseManager.getIslandOwnerUuidForMember(playerUuid);
        if (ownerUuid == null) return;
        PlayerIslandData islandData = databaseManager.getPlayerIsland(ownerUuid);
        if (islandData == null) return;
        addExperience(player, islandData, expGained);
    }
    
    /** 通用冷却检查 */
    private boolean passGlobalCooldown(UUID uuid) {
        // A negative configured cooldown is treated as 0, which disables the check.
        long cd = Math.max(0L, config.getLong("experience.global.cooldown_ms", 0L));
        if (cd <= 0) return true;
        long now = System.currentTimeMillis();
        Long last = lastExpTs.get(uuid);
        if (last == null) return true;
        // Example: a cooldown of 1000 ms with the last gain at t passes again from t + 1000
        // onward; a player never stamped passes immediately.
        return (now - last) >= cd;
    }
    
    /**
     * Keeps each level whose threshold the experience meets in the map's iteration order and stops
     * at the first one not met; addExperience caps the result at the stored level plus one.
     */
    private int calculateLevel(long exp) {
        int level = 0;
        
        for (Map.Entry<Integer, Long> entry : levelExpRequirements.entrySet()) {
            if (exp >= entry.getValue()) {
                level = entry.getKey();
            } else {
                break;
            }
        }

        return level;
    }
    
    /**
     * 处理升级事件
     * @param player 玩家
     * @param newLevel 新等级
     */
    private void handleLevelUp(Player player, int newLevel) {
        // Only levels with a reward entry do anything here; a level without one still rises, but
        // with no message, command, money or unlock notice.
        LevelReward reward = levelRewards.get(newLevel);
        
        if (reward != null) {
            // 发送升级消息
            player.sendMessage(Lang.f("level-up", Map.of("message", reward.getMessage() == null ? "" : reward.getMessage())));

            // 执行升级命令
            executeLevelUpCommands(player, newLevel, reward.getCommands());

            // 发送金钱奖励提示
            if (reward.getMoney() > 0) {
                // With no economy registered the deposit is skipped, but the money message below
                // is still sent.
                net.milkbowl.vault.economy.Economy eco = plugin.getPluginRegister().getEconomy();
                if (eco != null) eco.depositPlayer(player, reward.getMoney());
                player.sendMessage(Lang.f("level-reward-money", Map.of("money", String.valueOf(reward.getMoney()))));
            }

            // 检查特效解锁
            if (newLevel >= getEffectsUnlockLevel()) {
                player.sendMessage(Lang.t("level-unlock-effects"));
                player.sendMessage(Lang.t("level-unlock-effects-tip"));
            }

            // 广播升级消息
            if (reward.isBroadcast()) {
                String msg = Lang.f("level-broadcast", Map.of("player", player.getName(), "level", String.valueOf(newLevel)));
                plugin.getServer().broadcastMessage(msg);
            }
        }
    }
    
    /**
     * 执行升级命令
     * @param player 玩家
     * @param level 等级
     * @param commands 命令列表
     */
    private void executeLevelUpCommands(Player player, int level, List<String> commands) {
        if (commands == null || commands.isEmpty()) {
            return;
        }
        
        for (String command : commands) {
            try {
                // 替换命令中的变量
                String processedCommand = command
                    .replace("{player}", player.getName())
                    .replace("{level}", String.valueOf(level))
                    .replace("{op}", "op")
                    .replace("{console}", "console");
                
                // 检查命令前缀来确定执行方式
                if (processedCommand.startsWith("op:")) {
                    // 去掉前缀后由控制台执行
                    String actualCommand = processedCommand.substring(3);
                    plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), actualCommand);
                } else if (processedCommand.startsWith("console:")) {
                    // 以控制台权限执行命令
                    String actualCommand = processedCommand.substring(8);
                    plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), actualCommand);
                } else {
                    // 默认以控制台权限执行命令
                    plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), processedCommand);
                }
                
            } catch (Exception e) {
                // The original, unsubstituted command is logged, and the loop moves on to the next
                // one.
                plugin.getLogger().warning("执行升级命令失败: " + command + " - " + e.getMessage());
            }
        }
    }
    
    /**
     * 在玩家聊天框输出等级信息
     * @param player 玩家
     */
    public void sendLevelInfo(Player player) {
        UUID playerUuid = player.getUniqueId();
        // As on the experience paths, a member without an island of their own sees the owner's.
        UUID ownerUuid = databaseManager.hasPlayerIsland(playerUuid) ? playerUuid : databaseManager.getIslandOwnerUuidForMember(playerUuid);
        // No island of their own and no membership leaves islandData null, which is reported as
        // having no island.
        PlayerIslandData islandData = ownerUuid != null ? databaseManager.getPlayerIsland(ownerUuid) : null;
        
        if (islandData == null) {
            player.sendMessage(Lang.t("no-island"));
            return;
        }
        
        int currentLevel = islandData.getIslandLevel();
        long currentExp = islandData.getIslandExp();
        
        player.sendMessage(Lang.f("level-info-current-level", Map.of("level", String.valueOf(currentLevel))));

        // 显示当前经验和下一等级
        Long nextLevelExp = levelExpRequirements.get(currentLevel + 1);
        if (nextLevelExp != null) {
            player.sendMessage(Lang.f("level-info-current-exp", Map.of("exp", String.valueOf(currentExp), "next", String.valueOf(nextLevelExp))));
            long remainingExp = getRemainingToNext(currentLevel, currentExp);
            player.sendMessage(Lang.f("level-info-next-need", Map.of("remaining", String.valueOf(remainingExp))));
        } else {
            player.sendMessage(Lang.t("level-info-max"));
        }
        
        // 显示等级表
        player.sendMessage(Lang.t("level-info-table-title"));
        // The table lists only levels 1 to 10 and silently skips any that are not configured;
        // levels above 10 never appear.
        for (int level = 1; level <= 10; level++) {
            Long expRequired = levelExpRequirements.get(level);
            if (expRequired != null) {
                if (level == currentLevel) {
                    player.sendMessage(Lang.f("level-info-table-current", Map.of("level", String.valueOf(level), "exp", String.valueOf(expRequired))));
                } else if (level < currentLevel) {
                    player.sendMessage(Lang.f("level-info-table-done", Map.of("level", String.valueOf(level), "exp", String.valueOf(expRequired))));
                } else {
                    player.sendMessage(Lang.f("level-info-table-need", Map.of("level", String.valueOf(level), "exp", String.valueOf(expRequired))));
                }
            }
        }
        
        player.sendMessage(Lang.t("level-info-table-end"));
    }
    
    /**
     * 检查玩家是否解锁了特效
     * @param player 玩家
     * @return 是否解锁特效
     */
    public boolean hasUnlockedEffects(Player player) {
        UUID playerUuid = player.getUniqueId();
        // Uses the player's own UUID only.
        PlayerIslandData islandData = databaseManager.getPlayerIsland(playerUuid);
        
        if (islandData == null) {
            return false;
        }
        
        int currentLevel = islandData.getIslandLevel();
        // Reads the same key and default as getEffectsUnlockLevel, so both agree on the unlock
        // level.
        int requiredLevel = config.getInt("unlocks.effects_level", 5);
        
        return currentLevel >= requiredLevel;
    }
    
    /**
     * 获取特效解锁等级要求
     * @return 解锁等级要求
     */
    public int getEffectsUnlockLevel() {
        return config.getInt("unlocks.effects_level", 5);
    }
    
    /**
     * 获取所有解锁等级配置
     * @return 解锁等级配置映射
     */
    public Map<String, Integer> getAllUnlockLevels() {
        // Holds one entry, "effects", read fresh from the config on each call.
        Map<String, Integer> unlocks = new HashMap<>();
        unlocks.put("effects", getEffectsUnlockLevel());
        return unlocks;
    }
    
    /**
     * 重新加载配置
     */
    public void reloadConfig() {
        // Recreates the file from the bundled resource if it was deleted and rebuilds every map;
        // cooldown timestamps in lastExpTs are kept across reloads.
        loadConfig();
    }
    
    /**
     * 获取配置文件
     * @return 配置文件
     */
    public FileConfiguration getConfig() {
        // Returns the live configuration object, so anything the caller changes is seen by every
        // getter here until the next reload.
        return config;
    }

    // ===================== 扩展行为经验（extras）配置读取 =====================
    public boolean isExtrasEnabled() {
        // Master switch for the extra sources; each per-source enabled flag below is combined with
        // it.
        return config.getBoolean("experience.extras.enabled", true);
    }

    // 全局方块挖掘概率（限制在 0-1 之间）
    public double getGlobalBreakChance() {
        // Clamped into [0, 1] for display and callers; shouldGiveExperience reads the same key
        // without this clamp.
        return Math.max(0.0, Math.min(1.0, config.getDouble("experience.global.chance", 1.0)));
    }

    private double clampChance(double v) {
        // NaN is mapped to 0 first, because NaN fails both comparisons below and would otherwise
        // be returned as is.
        if (Double.isNaN(v)) return 0.0;
        if (v < 0.0) return 0.0;
        if (v > 1.0) return 1.0;
        return v;
    }

    // ===================== 各行为独立概率 =====================
    // 钓鱼
    public double getFishingChance() {
        // Each per-source chance defaults to 1.0, that is, always, and is clamped to [0, 1]
        // through clampChance.
        return clampChance(config.getDouble("experience.extras.fishing.chance", 1.0));
    }
    // 繁殖
    public double getBreedChance() {
        return clampChance(config.getDouble("experience.extras.breed.chance", 1.0));
    }
    // 合成
    public double getCraftChance() {
        return clampChance(config.getDouble("experience.extras.craft.chance", 1.0));
    }
    // 附魔
    public double getEnchantChance() {
        return clampChance(config.getDouble("experience.extras.enchant.chance", 1.0));
    }
    // 酿造
    public double getBrewChance() {
        return clampChance(config.getDouble("experience.extras.brew.chance", 1.0));
    }
    // 放置一次性方块
    public double getPlaceOnceChance() {
        return clampChance(config.getDouble("experience.extras.place_once.chance", 1.0));
    }
    // 击杀
    public double getKillChance() {
        return clampChance(config.getDouble("experience.extras.kill.chance", 1.0));
    }

    // Fishing
    public boolean isFishingEnabled() { return isExtrasEnabled() && config.getBoolean("experience.extras.fishing.enabled", true); }
    public int getFishingTreasureExp() { return config.getInt("experience.extras.fishing.treasure", 8); }
    public int getFishingFishExp() { return config.getInt("experience.extras.fishing.fish", 4); }
    public int getFishingJunkExp() { return config.getInt("experience.extras.fishing.junk", 2); }
    /**
     * Negative multipliers become 0; there is no upper limit.
     */
    public double getFishingRainMultiplier() { return Math.max(0.0, config.getDouble("experience.extras.fishing.rain_multiplier", 1.5)); }

    // Breeding
    public boolean isBreedEnabled() { return isExtrasEnabled() && config.getBoolean("experience.extras.breed.enabled", true); }
    public int getBreedCommonExp() { return config.getInt("experience.extras.breed.common", 5); }
    public int getBreedMountExp() { return config.getInt("experience.extras.breed.mount", 8); }
    public int getBreedPetExp() { return config.getInt("experience.extras.breed.pet", 10); }
    public int getBreedFallbackExp() { return config.getInt("experience.extras.breed.fallback", 4); }

    // Crafting
    public boolean isCraftEnabled() { return isExtrasEnabled() && config.getBoolean("experience.extras.craft.enabled", true); }
    public int getCraftRedstoneKeyExp() { return config.getInt("experience.extras.craft.redstone_key", 6); }
    public int getCraftDiamondToolsExp() { return config.getInt("experience.extras.craft.diamond_tools", 5); }
    public int getCraftDefaultExp() { return config.getInt("experience.extras.craft.default", 2); }

    // Enchant
    public boolean isEnchantEnabled() { return isExtrasEnabled() && config.getBoolean("experience.extras.enchant.enabled", true); }
    /**
     * Kept at 1 or more so a divisor read from here can never be zero.
     */
    public int getEnchantPerLevelDiv() { return Math.max(1, config.getInt("experience.extras.enchant.per_level_div", 3)); }
    public int getEnchantMinExp() { return config.getInt("experience.extras.enchant.min", 2); }
    public int getEnchantMaxExp() { return config.getInt("experience.extras.enchant.max", 10); }

    // Brew
    public boolean isBrewEnabled() { return isExtrasEnabled() && config.getBoolean("experience.extras.brew.enabled", true); }
    public int getBrewExp() { return config.getInt("experience.extras.brew.exp", 4); }

    // Place once
    public boolean isPlaceOnceEnabled() { return isExtrasEnabled() && config.getBoolean("experience.extras.place_once.enabled", true); }
    public int getPlaceOnceExp() { return config.getInt("experience.extras.place_once.exp", 2); }

    // Kill
    public boolean isKillEnabled() { return isExtrasEnabled() && config.getBoolean("experience.extras.kill.enabled", true); }
    public int getKillDefaultExp() { return config.getInt("experience.extras.kill.default", 2); }
    /**
     * -1 is returned when the key is absent, which lets a caller tell "not configured" from a
     * configured 0.
     */
    public int getKillBossExp(String key) { return config.getInt("experience.extras.kill.boss." + key, -1); }
    public int getKillEliteExp(String key) { return config.getInt("experience.extras.kill.elite." + key, -1); }
    /**
     * A category without a multiplier uses 1.0, leaving the experience unchanged.
     */
    public double getKillMultiplier(String category) { return Math.max(0.0, config.getDouble("experience.extras.kill.multipliers." + category, 1.0)); }

    // Farm guard
    public boolean isFarmGuardEnabled() { return config.getBoolean("experience.extras.kill.farm_guard.enabled", true); }
    /**
     * Radius, window and threshold are all kept at 1 or more, so a zero or negative value in the
     * file cannot disable the guard by accident.
     */
    public int getFarmGuardRadius() { return Math.max(1, config.getInt("experience.extras.kill.farm_guard.radius", 6)); }
    public int getFarmGuardWindowSec() { return Math.max(1, config.getInt("experience.extras.kill.farm_guard.time_window", 30)); }
    public int getFarmGuardThreshold() { return Math.max(1, config.getInt("experience.extras.kill.farm_guard.threshold", 12)); }
    /**
     * Clamped into [0, 1] so the value stays usable as a fraction.
     */
    public double getFarmGuardDecayRate() { return Math.min(1.0, Math.max(0.0, config.getDouble("experience.extras.kill.farm_guard.decay_rate", 0.5))); }
    
    /**
     * 等级奖励类
     */
    private static class LevelReward {
        /**
         * Built once per configured level in loadLevelConfig and read by handleLevelUp.
         */
        private final double money;
        private final String message;
        private final boolean broadcast;
        private final List<String> commands;
        
        public LevelReward(double money, String message, boolean broadcast, List<String> commands) {
            this.money = money;
            this.message = message;
            this.broadcast = broadcast;
            // A null list becomes an empty one, so executeLevelUpCommands can loop over the
            // commands without a null check.
            this.commands = commands != null ? commands : new ArrayList<>();
        }
        
        public double getMoney() {
            return money;
        }
        
        public String getMessage() {
            return message;
        }
        
        public boolean isBroadcast() {
            return broadcast;
        }
        
        public List<String> getCommands() {
            return commands;
        }
    }
}
