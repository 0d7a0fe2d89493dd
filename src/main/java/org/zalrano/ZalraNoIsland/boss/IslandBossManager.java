/*
 * Runs island boss fights. startFight resolves the island owner, checks cooldown, any active fight
 * and the level config, charges the configured money and island exp, then spawns and tags the boss
 * with a boss bar. Each fight is stored in two maps, one keyed by island owner and one by boss
 * entity UUID, which are always changed together. A repeating heartbeat task ends the fight on
 * boss death or time limit, syncs the bar and pulls a straying boss back. An optional task spawns
 * minions. handleBossDeath settles cooldown and rewards, while cancelFight and surrender tear a
 * fight down without rewards.
 */
package org.zalrano.ZalraNoIsland.boss;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.BossConfig;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.world.PlayerWorldData;
import org.zalrano.ZalraNoIsland.world.WorldDataManager;

/**
 * Boss 关卡管理器：负责在封闭岛区域内刷怪、护卫召唤、刷新与掉落发放、冷却与时间限制。
 */
public class IslandBossManager {
    private final ZalraNoIsland plugin;
    /**
     * Per-level settings are looked up again in handleBossDeath, so cooldown and rewards follow
     * the config as it is at death time, not at start.
     */
    private final BossConfig bossConfig;

    // 进行中的战斗：按岛主 UUID 索引
    private final Map<UUID, ActiveBossFight> activeByIsland = new HashMap<>();
    // 按 boss 实体 UUID 索引
    private final Map<UUID, ActiveBossFight> activeByBoss = new HashMap<>();

    public IslandBossManager(ZalraNoIsland plugin, BossConfig config) {
        this.plugin = plugin;
        this.bossConfig = config;
    }

    /**
     * Returns null when the fight started, otherwise the localized message of the first failed
     * check. The checks run in order: player world, cooldown, active fight, level config, island
     * center, money, island exp, and finally the spawn itself.
     */
    public synchronized String startFight(Player initiator, int level) {
        WorldDataManager wdm = plugin.getPluginRegister().getWorldDataManager();
        if (!wdm.hasPlayerWorld(initiator.getUniqueId())) return Lang.t("boss-no-island");
        // The owner is the initiator if they own an island, else the owner of the island they
        // belong to. Cooldown, active fight and exp are all keyed by this owner, so members share
        // one island's state.
        java.util.UUID owner = plugin.getDatabaseManager().hasPlayerIsland(initiator.getUniqueId()) ? initiator.getUniqueId() : plugin.getDatabaseManager().getIslandOwnerUuidForMember(initiator.getUniqueId());
        if (owner == null) owner = initiator.getUniqueId();
        long now = System.currentTimeMillis();
        Long until = plugin.getDatabaseManager().getBossCooldownUntil(owner, level);
        if (until != null && until > now) {
            // Integer division truncates and the result is clamped to at least 1. For example,
            // 59,900 ms left shows 59 and 400 ms left shows 1 rather than 0.
            long sec = Math.max(1, (until - now) / 1000);
            return Lang.f("boss-cooldown", java.util.Map.of("sec", String.valueOf(sec)));
        }
        if (plugin.getDatabaseManager().isBossDefeated(owner, level)) {
            // 若仍在冷却期内，上面会返回冷却提示；超过冷却后应可再次挑战
        }
        // Only one fight per island owner can run at a time, and this is checked only after the
        // cooldown.
        if (activeByIsland.containsKey(owner)) return Lang.t("boss-active-exists");

        BossConfig.BossLevel cfg = bossConfig.getLevel(level);
        if (cfg == null) return Lang.f("boss-level-undefined", Map.of("level", String.valueOf(level)));

        // 定位岛屿中心坐标
        PlayerWorldData data = wdm.getPlayerWorld(owner);
        if (data == null) return Lang.t("boss-center-missing");
        World w = Bukkit.getWorld(data.getWorldName());
        if (w == null) w = plugin.getPluginRegister().getWorldManager().getIslandsWorld();
        // The +0.5 offsets put the center in the middle of the block, and Y is raised to at least
        // 64. An island at (100, 40, -20) gives a center of (100.5, 64, -19.5).
        Location center = new Location(w, data.getIslandX() + 0.5, Math.max(64, data.getIslandY()), data.getIslandZ() + 0.5);

        // 请求条件：金币与岛屿经验（成为岛员者可使用岛主条件）
        // What was taken, so it is given back when the fight does not start.
        double paid = 0;
        // Set only after the reduced exp has been saved, so the spawn-failure path knows whether
        // to add it back.
        boolean expTaken = false;
        // A Throwable here skips the rest of the money block, and the start carries on with paid
        // as it was when the throw happened.
        try {
            // The money is taken from the initiator, not the owner, and before the island-exp
            // check below, which gives it back when it fails.
            if (cfg.requireMoneyEnabled && cfg.requireMoneyAmount > 0) {
                net.milkbowl.vault.economy.Economy eco = plugin.getPluginRegister().getEconomy();
                if (eco == null) {
                    // Returns before anything has been taken when no economy provider is
                    // registered.
                    return Lang.t("boss-need-economy");
                }
                if (!eco.has(initiator, cfg.requireMoneyAmount)) {
                    return Lang.f("boss-money-not-enough", Map.of("amount", String.valueOf(cfg.requireMoneyAmount)));
                }
                // paid is recorded only after a successful withdrawal, so every refund below gives
                // back exactly what was taken.
                var res = eco.withdrawPlayer(initiator, cfg.requireMoneyAmount);
                if (!res.transactionSuccess()) {
                    return Lang.t("boss-money-withdraw-failed");
                }
                paid = cfg.requireMoneyAmount;
            }
        } catch (Throwable ignore) {}

        try {
            if (cfg.requireIslandExp > 0) {
                var db = plugin.getDatabaseManager();
                var island = db.getPlayerIsland(owner);
                if (island == null || island.getIslandExp() < cfg.requireIslandExp) {
                    if (paid > 0) plugin.getPluginRegister().getEconomy().depositPlayer(initiator, paid);
                    return Lang.f("boss-need-island-exp", Map.of("exp", String.valueOf(cfg.requireIslandExp)));
                }
                if (cfg.consumeIslandExp) {
                    // The value returned by addExp with the negated requirement is what gets
                    // saved. An island with 500 exp and a requirement of 200 is saved with 300.
                    var updated = island.addExp(-cfg.requireIslandExp);
                    if (!db.savePlayerIsland(updated)) {
                        if (paid > 0) plugin.getPluginRegister().getEconomy().depositPlayer(initiator, paid);
                        return Lang.t("boss-consume-exp-failed");
                    }
                    expTaken = true;
                }
            }
        } catch (Throwable ignore) {}

        // Built only after all payments succeed. timeLimitTicks and startTimeMs feed the
        // heartbeat's timeout check.
        ActiveBossFight fight = new ActiveBossFight(owner, level, center, cfg.regionRadius);
        fight.timeLimitTicks = cfg.timeLimitTicks;
        fight.startTimeMs = now;

        // 刷 Boss
        try {
            // An unknown type name makes valueOf throw, and a non-living type makes the cast
            // throw. Both reach the catch below, which refunds money and exp and returns
            // boss-spawn-failed.
            EntityType type = EntityType.valueOf(cfg.bossType.toUpperCase(Locale.ROOT));
            LivingEntity boss = (LivingEntity) w.spawnEntity(center, type);
            if (cfg.bossName != null && !cfg.bossName.isEmpty()) {
                try { boss.setCustomName(ChatColor.translateAlternateColorCodes('&', cfg.bossName)); } catch (Throwable ignoreName) {}
            }
            boss.setCustomNameVisible(true);
            // 标记 Boss 实体
            try { boss.getScoreboardTags().add("GI_BOSS"); } catch (Throwable ignoreBossTag) {}
            try { boss.setMetadata("gi_boss", new org.bukkit.metadata.FixedMetadataValue(plugin, true)); } catch (Throwable ignoreMeta) {}
            try { boss.setMetadata("gi_boss_owner", new org.bukkit.metadata.FixedMetadataValue(plugin, owner.toString())); } catch (Throwable ignoreMeta) {}
            // Stored as world:x:y:z of the block-aligned center, for example islands:100:64:-20.
            try { boss.setMetadata("gi_boss_center", new org.bukkit.metadata.FixedMetadataValue(plugin, center.getWorld().getName() + ":" + center.getBlockX() + ":" + center.getBlockY() + ":" + center.getBlockZ())); } catch (Throwable ignoreMeta) {}

            // The max-health attribute is raised first so that setHealth on the next line can
            // reach cfg.maxHealth.
            try { if (boss.getAttribute(Attribute.GENERIC_MAX_HEALTH) != null) boss.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(cfg.maxHealth); } catch (Throwable ignoreAttr) {}
            // Health is clamped between 1 and the smaller of cfg.maxHealth and the entity's
            // current max. With maxHealth 500 but an attribute left at 20, the boss starts at 20.
            try { boss.setHealth(Math.max(1.0, Math.min(cfg.maxHealth, boss.getMaxHealth()))); } catch (Throwable ignoreHp) {}
            fight.bossEntity = boss;
            fight.bossUuid = boss.getUniqueId();

            // BossBar 初始化（优先使用 displayName）
            try {
                // The title falls back from displayName to bossName to "Boss Lv.N". An empty
                // bossName is still used because only displayName is checked for emptiness.
                String barTitleRaw = (cfg.displayName != null && !cfg.displayName.isEmpty()) ? cfg.displayName : (cfg.bossName != null ? cfg.bossName : ("Boss Lv." + level));
                String barTitle = ChatColor.translateAlternateColorCodes('&', barTitleRaw);
                BossBar bar = Bukkit.createBossBar(barTitle, BarColor.RED, BarStyle.SEGMENTED_10);
                // The denominator is at least 1 and the ratio is clamped to [0, 1], as the boss
                // bar requires.
                bar.setProgress(Math.max(0.0, Math.min(1.0, boss.getHealth() / Math.max(1.0, boss.getMaxHealth()))));
                // Only the island owner is added, and only if they are online at spawn time. A
                // member who starts the fight does not see the bar.
                try { var ownerOnline = plugin.getServer().getPlayer(owner); if (ownerOnline != null && ownerOnline.isOnline()) bar.addPlayer(ownerOnline); } catch (Throwable ignoreAdd) {}
                fight.bossBar = bar;
            } catch (Throwable ignoreBar) {}
        } catch (Throwable t) {
            if (paid > 0) plugin.getPluginRegister().getEconomy().depositPlayer(initiator, paid);
            if (expTaken) plugin.getDatabaseManager().savePlayerIsland(plugin.getDatabaseManager().getPlayerIsland(owner).addExp(cfg.requireIslandExp));
            return Lang.f("boss-spawn-failed", Map.of("error", String.valueOf(t.getMessage())));
        }

        // Registered only after the spawn succeeded. Both maps point at the same fight object,
        // which later callbacks mutate.
        activeByIsland.put(owner, fight);
        activeByBoss.put(fight.bossUuid, fight);

        // 心跳任务：约每 0.5 秒，跟踪 Boss 脱离岛屿、超时、实体失效等（轻量）
        fight.taskHeartbeatId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            // Runs on the main thread every 10 ticks after a 40-tick delay. cancelFight returns at
            // once if the fight is already gone from activeByIsland, for example after
            // handleBossDeath.
            try {
                LivingEntity boss = fight.bossEntity;
                if (boss == null || boss.isDead()) {
                    cancelFight(fight.islandOwnerUuid, false);
                    return;
                }
                // 时间限制
                if (fight.timeLimitTicks > 0) {
                    // Wall-clock milliseconds are turned into ticks at 50 ms per tick, so server
                    // lag does not stretch the limit. A timeLimitTicks of 6000 ends the fight
                    // after 300 seconds.
                    long ticks = (System.currentTimeMillis() - fight.startTimeMs) / 50L;
                    if (ticks >= fight.timeLimitTicks) {
                        cancelFight(fight.islandOwnerUuid, true);
                        return;
                    }
                }
                // 血量同步到 BossBar
                try {
                    if (fight.bossBar != null) {
                        double progress = boss.getHealth() / Math.max(1.0, boss.getMaxHealth());
                        fight.bossBar.setProgress(Math.max(0.0, Math.min(1.0, progress)));
                    }
                } catch (Throwable ignoreProg) {}

                // 领地限制与越界传送（使用 WorldDataManager / spawn）
                var loc = boss.getLocation();
                // Location.distanceSquared throws for locations in different worlds, so a boss in
                // another world skips the region check.
                if (loc.getWorld() != fight.center.getWorld()) return;
                // Comparing squared values avoids a square root. A radius of 30 allows squared
                // distances up to 900.
                if (loc.distanceSquared(fight.center) > (double) fight.regionRadius * fight.regionRadius) {
                    try {
                        // 优先传回岛屿出生点；若不可用则使用战斗中心
                        org.zalrano.ZalraNoIsland.register.PluginRegister pr = plugin.getPluginRegister();
                        org.zalrano.ZalraNoIsland.world.WorldDataManager worldDataManager = pr != null ? pr.getWorldDataManager() : null;
                        Location base = null;
                        if (worldDataManager != null) {
                            var pwd = worldDataManager.getPlayerWorld(fight.islandOwnerUuid);
                            if (pwd != null) {
                                var sp = pwd.getSpawnLocation();
                                if (sp != null && sp.getWorld() != null) {
                                    // The spawn point is centered on its block, and the boss keeps
                                    // its current facing.
                                    base = new Location(sp.getWorld(), sp.getBlockX() + 0.5, sp.getY(), sp.getBlockZ() + 0.5, boss.getLocation().getYaw(), boss.getLocation().getPitch());
                                }
                            }
                        }
                        if (base == null) base = fight.center.clone();
                        World destWorld = base.getWorld();
                        int minY = destWorld.getMinHeight();
                        int maxY = destWorld.getMaxHeight() - 1;
                        int tx = base.getBlockX();
                        int tz = base.getBlockZ();
                        // Clamped into [minY+10, maxY-3]. In a world spanning -64 to 319, a base Y
                        // of 70 stays 70 and a base Y of -70 becomes -54.
                        int baseY = Math.max(minY + 10, Math.min(maxY - 3, (int) Math.floor(base.getY())));
                        Integer safeY = findSafeLandingY(destWorld, tx, tz, baseY, 32);
                        if (safeY == null) {
                            // 再尝试按 1-2 格偏移扫描，增加命中率
                            for (int r = 1; r <= 2 && safeY == null; r++) {
                                for (int dx = -r; dx <= r && safeY == null; dx++) {
                                    for (int dz = -r; dz <= r && safeY == null; dz++) {
                                        Integer yc = findSafeLandingY(destWorld, tx + dx, tz + dz, baseY, 24);
                                        if (yc != null) { tx += dx; tz += dz; safeY = yc; break; }
                                    }
                                }
                            }
                        }
                        if (safeY == null) {
                            // 兜底：在基准点构造 3x3x1 安全平台
                            int y = Math.min(Math.max(minY + 10, baseY), maxY - 3);
                            for (int dx = -1; dx <= 1; dx++) {
                                for (int dz = -1; dz <= 1; dz++) {
                                    if (destWorld.getBlockAt(tx + dx, y, tz + dz).getType() == org.bukkit.Material.AIR) {
                                        destWorld.getBlockAt(tx + dx, y, tz + dz).setType(org.bukkit.Material.GLASS, false);
                                    }
                                }
                            }
                            safeY = y + 1;
                        }
                        Location dest = new Location(destWorld, tx + 0.5, safeY + 0.0, tz + 0.5, boss.getLocation().getYaw(), boss.getLocation().getPitch());
                        // The destination chunk is loaded, and generated if needed, before the
                        // teleport.
                        try { destWorld.getChunkAt(dest).load(true); } catch (Throwable ignore) {}
                        boss.teleport(dest);
                        try { boss.setFallDistance(0f); } catch (Throwable ignore) {}
                    } catch (Throwable ignoreTp) {}
                }
            } catch (Throwable ignored) {}
        }, 40L, 10L); // 延迟 2s，每 0.5s

        // 护卫刷新任务：持续模式下按间隔刷新一批
        if (cfg.minionContinuous && cfg.minionPerSpawn > 0 && cfg.minionSpawnRateTicks > 0) {
            // Starts after 60 ticks. The period is at least 10 ticks even when the config gives a
            // smaller rate.
            fight.taskMinionId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
                try {
                    if (fight.bossEntity == null || fight.bossEntity.isDead()) return;
                    // 及时统计与清理不存在的护卫ID
                    fight.minionIds.removeIf(id -> Bukkit.getEntity(id) == null || Bukkit.getEntity(id).isDead());
                    // The cap is checked once per batch, not per spawn. With cap 5, 4 alive and
                    // minionPerSpawn 3, the count reaches 7.
                    if (fight.minionIds.size() >= cfg.minionCap) return;
                    for (int i = 0; i < cfg.minionPerSpawn; i++) {
                        // pickMinionType returns the first parseable entry of the pool, so every
                        // minion in every batch gets that same type.
                        EntityType minionType = pickMinionType(cfg.minionPool);
                        if (minionType == null) continue;
                        var spawn = randomAround(fight.center, cfg.minionSpawnRadius);
                        try {
                            org.bukkit.entity.Entity ent = fight.center.getWorld().spawnEntity(spawn, minionType);
                            if (ent instanceof LivingEntity le) {
                                fight.minionIds.add(le.getUniqueId());
                            }
                        } catch (Throwable ignore) {}
                    }
                } catch (Throwable ignore) {}
            }, 60L, Math.max(10L, cfg.minionSpawnRateTicks));
        }
        // 发送开始提示
        try {
            String name = (cfg.displayName != null && !cfg.displayName.isEmpty()) ? cfg.displayName : (cfg.bossName != null ? cfg.bossName : ("Lv." + level));
            initiator.sendMessage(Lang.f("boss-started", Map.of("name", name)));
        } catch (Throwable ignore) {}
        // null tells the caller the fight started. The start message has already been sent to the
        // initiator.
        return null;
    }

    /** 放弃当前岛屿的 Boss 战斗 */
    public synchronized boolean surrender(UUID islandOwner) {
        ActiveBossFight fight = activeByIsland.get(islandOwner);
        if (fight == null) return false;
        cancelFight(islandOwner, false);
        try { Bukkit.broadcastMessage(Lang.t("boss-surrendered-broadcast")); } catch (Throwable ignore) {}
        return true;
    }

    /**
     * Each entry is either "TYPE" or "x:TYPE", and the second segment is used when present, so
     * "3:ZOMBIE" and "ZOMBIE" both give ZOMBIE. Entries that fail to parse are skipped. A null or
     * empty pool gives null, and the caller then skips that spawn.
     */
    private EntityType pickMinionType(List<String> pool) {
        if (pool == null || pool.isEmpty()) return null;
        for (String s : pool) {
            try {
                String[] parts = s.split(":");
                String typeStr = (parts.length == 1) ? parts[0] : parts[1];
                return EntityType.valueOf(typeStr.trim().toUpperCase(Locale.ROOT));
            } catch (Throwable ignore) {}
        }
        return null;
    }

    private Location randomAround(Location center, int radius) {
        double angle = Math.random() * Math.PI * 2;
        // The horizontal distance is uniform in [1, radius+1). A radius of 0 places every minion
        // exactly 1 block from the center. Y is the center's Y, but at least 64.
        double r = 1 + Math.random() * radius;
        double x = center.getX() + Math.cos(angle) * r;
        double z = center.getZ() + Math.sin(angle) * r;
        double y = Math.max(64, center.getY());
        return new Location(center.getWorld(), x, y, z);
    }

    /**
     * 从基准高度向上下寻找可站立的安全落点。
     * 优先向上寻找，再向下寻找。需要满足：脚下为实心方块，脚部、头部及其上方一格均非实心且不是水或岩浆。
     */
    private Integer findSafeLandingY(World world, int x, int z, int baseY, int range) {
        int minY = world.getMinHeight();
        int maxY = world.getMaxHeight() - 1; // 最大可用 Y（需预留 y+2 可检测）

        // 先向上探测
        for (int y = Math.min(maxY - 2, baseY); y <= Math.min(maxY - 2, baseY + range); y++) {
            if (isSafeColumn(world, x, y, z)) return y;
        }
        // 再向下探测
        for (int y = Math.max(minY + 2, baseY); y >= Math.max(minY + 2, baseY - range); y--) {
            if (isSafeColumn(world, x, y, z)) return y;
        }
        return null;
    }

    /**
     * y is the feet block. The block below must be solid, and feet, head and the block above the
     * head must all be non-solid and not water or lava.
     */
    private boolean isSafeColumn(World world, int x, int y, int z) {
        org.bukkit.block.Block below = world.getBlockAt(x, y - 1, z);
        org.bukkit.block.Block feet = world.getBlockAt(x, y, z);
        org.bukkit.block.Block head = world.getBlockAt(x, y + 1, z);
        org.bukkit.block.Block upper = world.getBlockAt(x, y + 2, z);

        boolean belowSolid = below.getType().isSolid();
        boolean feetFree = !feet.getType().isSolid() && feet.getType() != org.bukkit.Material.WATER && feet.getType() != org.bukkit.Material.LAVA;
        boolean headFree = !head.getType().isSolid() && head.getType() != org.bukkit.Material.WATER && head.getType() != org.bukkit.Material.LAVA;
        boolean upperFree = !upper.getType().isSolid() && upper.getType() != org.bukkit.Material.WATER && upper.getType() != org.bukkit.Material.LAVA;

        return belowSolid && feetFree && headFree && upperFree;
    }

    /** Boss 死亡时结算奖励和冷却 */
    public synchronized void handleBossDeath(UUID bossUuid) {
        // Removing from activeByBoss first makes a second call for the same UUID return at the
        // null check.
        ActiveBossFight fight = activeByBoss.remove(bossUuid);
        if (fight == null) return;
        activeByIsland.remove(fight.islandOwnerUuid);
        // 设置冷却：记录为长期标志，并包含时间
        long cooldown = Optional.ofNullable(bossConfig.getLevel(fight.level)).map(l -> l.cooldownMillis).orElse(0L);
        long until = System.currentTimeMillis() + Math.max(0, cooldown);
        // The stored time is what startFight reads back through getBossCooldownUntil.
        plugin.getDatabaseManager().setBossDefeated(fight.islandOwnerUuid, fight.level, until);

        // 取消定时任务
        cleanupFightTasks(fight);

        // 关闭并销毁 BossBar
        try { if (fight.bossBar != null) { fight.bossBar.removeAll(); fight.bossBar.setVisible(false); } } catch (Throwable ignoreBarClose) {}

        // 给岛主发放奖励：物品与命令
        try {
            BossConfig.BossLevel cfg = bossConfig.getLevel(fight.level);
            if (cfg != null) {
                var ownerOnline = plugin.getServer().getPlayer(fight.islandOwnerUuid);
                // Items are given only to an online owner, while the commands below run either
                // way.
                if (ownerOnline != null && ownerOnline.isOnline()) {
                    // 物品发放：yaml 使用 ["DIAMOND:3", "GOLD_INGOT:10"] 的形式
                    for (String def : cfg.rewardItems) {
                        try {
                            if (def == null || def.isEmpty()) continue;
                            // "DIAMOND:3" gives 3 diamonds. A missing or unparseable amount gives
                            // 1, and zero or negative amounts are raised to 1.
                            String[] parts = def.split(":");
                            String matStr = parts[0].trim().toUpperCase(Locale.ROOT);
                            int amount = 1;
                            if (parts.length >= 2) {
                                try { amount = Integer.parseInt(parts[1].trim()); } catch (Throwable ignore) {}
                            }
                            Material m = Material.matchMaterial(matStr);
                            if (m != null && m != Material.AIR) {
                                ownerOnline.getInventory().addItem(new org.bukkit.inventory.ItemStack(m, Math.max(1, amount)));
                            }
                        } catch (Throwable ignore) {}
                    }
                }
                // 命令发放：支持占位符 {player} {owner} {level} {boss}
                for (String raw : cfg.rewardCommands) {
                    if (raw == null || raw.isEmpty()) continue;
                    String cmd = raw;
                    // The boss name falls back from the entity's custom name (already
                    // color-translated at spawn) to displayName to "Lv.N".
                    String bossName = fight.bossEntity != null && fight.bossEntity.getCustomName() != null ? fight.bossEntity.getCustomName() : (cfg.displayName != null ? cfg.displayName : ("Lv." + fight.level));
                    String ownerName = "";
                    try { var off = plugin.getServer().getOfflinePlayer(fight.islandOwnerUuid); ownerName = off != null ? off.getName() : fight.islandOwnerUuid.toString(); } catch (Throwable ignore) {}
                    // {player} and {owner} both become the owner's name. For example, "give
                    // {player} diamond 1" becomes the give command for the owner.
                    cmd = cmd.replace("{player}", ownerName).replace("{owner}", ownerName).replace("{level}", String.valueOf(fight.level)).replace("{boss}", bossName);
                    // 以前缀执行：console: / player: / broadcast:；不加前缀默认按控制台
                    if (cmd.startsWith("console:")) {
                        plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), cmd.substring("console:".length()));
                    } else if (cmd.startsWith("player:")) {
                        var p = plugin.getServer().getPlayer(fight.islandOwnerUuid);
                        if (p != null && p.isOnline()) p.performCommand(cmd.substring("player:".length()));
                    } else if (cmd.startsWith("broadcast:")) {
                        String msg = cmd.substring("broadcast:".length());
                        try { msg = ChatColor.translateAlternateColorCodes('&', msg); } catch (Throwable ignore) {}
                        plugin.getServer().broadcastMessage(msg);
                    } else {
                        plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), cmd);
                    }
                }
            }
        } catch (Throwable ignore) {}

        // 全服广播
        try { Bukkit.broadcastMessage(Lang.f("boss-defeated-broadcast", Map.of("level", String.valueOf(fight.level)))); } catch (Throwable ignore) {}
    }

    /** 取消或失败清理 */
    public synchronized void cancelFight(UUID islandOwner, boolean timeout) {
        // Removing from activeByIsland first makes repeated calls no-ops, including calls from the
        // heartbeat after surrender or timeout.
        ActiveBossFight fight = activeByIsland.remove(islandOwner);
        if (fight == null) return;
        activeByBoss.remove(fight.bossUuid);
        cleanupFightTasks(fight);
        // 关闭并销毁 BossBar
        try { if (fight.bossBar != null) { fight.bossBar.removeAll(); fight.bossBar.setVisible(false); } } catch (Throwable ignoreBarClose) {}
        try {
            // 移除 Boss 与残留护卫
            if (fight.bossEntity != null && !fight.bossEntity.isDead()) {
                fight.bossEntity.remove();
            }
            for (UUID id : new ArrayList<>(fight.minionIds)) {
                var e = Bukkit.getEntity(id);
                if (e != null) e.remove();
            }
        } catch (Throwable ignore) {}
        if (timeout) {
            try { Bukkit.broadcastMessage(Lang.t("boss-fight-timeout")); } catch (Throwable ignore) {}
        }
    }

    /**
     * Task ids of -1 are skipped, and any failure while cancelling is ignored.
     */
    private void cleanupFightTasks(ActiveBossFight fight) {
        try { if (fight.taskHeartbeatId != -1) Bukkit.getScheduler().cancelTask(fight.taskHeartbeatId); } catch (Throwable ignore) {}
        try { if (fight.taskMinionId != -1) Bukkit.getScheduler().cancelTask(fight.taskMinionId); } catch (Throwable ignore) {}
    }

    /** 提供 BossConfig 访问 */
    public BossConfig getBossConfig() { return bossConfig; }
}
