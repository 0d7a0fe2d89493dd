/*
 * Awards island experience through IslandLevelManager for fishing, breeding, crafting, enchanting,
 * brewing, kills and block placement. Most handlers run at MONITOR, skip cancelled events, and
 * apply the same gates before computing an amount and passing it to grantExperience: the world
 * name must be an island world, the relevant block must lie inside the square boundary around the
 * player's island spawn, the activity toggle must be on, and a random roll must pass the
 * configured chance. Kill rewards share a static timestamp map per grid cell that shrinks rewards
 * for rapid kills. Placement rewards keep an in-memory set per day, backed by a database counter.
 */
package org.zalrano.ZalraNoIsland.listeners;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.inventory.ItemStack;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.database.DatabaseManager;
import org.zalrano.ZalraNoIsland.database.PlayerIslandData;
import org.zalrano.ZalraNoIsland.island.IslandLevelManager;

public class IslandExpExtraListener implements Listener {
    private final ZalraNoIsland plugin;
    private final IslandLevelManager levelManager;

    public IslandExpExtraListener(ZalraNoIsland plugin) {
        this.plugin = plugin;
        // The manager is fetched once at construction, so the plugin must already hold it when
        // this listener is built; every config getter and every grant goes through this reference.
        this.levelManager = plugin.getIslandLevelManager();
    }

    /**
     * Uses the island the player owns, or else the one they are a member of, and tests whether the
     * block lies in a square of half-width islandRadius centred on that island's spawn X/Z; Y is
     * ignored. Any exception yields false, so errors deny experience instead of propagating.
     */
    private boolean isInOwnIsland(Player player, Block block) {
        try {
            org.zalrano.ZalraNoIsland.world.WorldDataManager worldDataManager = plugin.getPluginRegister().getWorldDataManager();
            if (worldDataManager == null) return false;
            if (!worldDataManager.hasPlayerWorld(player.getUniqueId())) return false;

            // 读取边界半径
            int islandRadius = 96;
            // schematics.yml is re-read from disk on every call. island_boundary.chunks_radius
            // times 16 gives the half-width, so the default 6 chunks gives 96 blocks, the same
            // value used when the file or section is absent or unreadable.
            try {
                java.io.File schematicsFile = new java.io.File(plugin.getDataFolder(), "schematics.yml");
                if (schematicsFile.exists()) {
                    org.bukkit.configuration.file.YamlConfiguration schematicsConfig = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(schematicsFile);
                    org.bukkit.configuration.ConfigurationSection boundarySection = schematicsConfig.getConfigurationSection("island_boundary");
                    if (boundarySection != null) {
                        int chunksRadius = boundarySection.getInt("chunks_radius", 6);
                        islandRadius = chunksRadius * 16;
                    }
                }
            } catch (Throwable ignored) {}

            // 读取岛屿中心
            DatabaseManager db = worldDataManager.getDatabaseManager();
            // Owners are looked up by their own UUID and members by their owner's UUID; a null
            // playerData ends the check with false.
            PlayerIslandData playerData = db.getPlayerIsland(db.hasPlayerIsland(player.getUniqueId()) ? player.getUniqueId() : db.getIslandOwnerUuidForMember(player.getUniqueId()));
            if (playerData == null) return false;

            int centerX = playerData.getSpawnX();
            int centerZ = playerData.getSpawnZ();
            int dx = Math.abs(block.getX() - centerX);
            int dz = Math.abs(block.getZ() - centerZ);
            // The comparison is inclusive. With spawn (100, -40) and radius 96, the block (196,
            // 50) passes (dx 96, dz 90), while (197, 50) fails.
            return dx <= islandRadius && dz <= islandRadius;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Exact, case-sensitive match against six fixed names covering the overworld, end and nether
     * of two island world families.
     */
    private boolean isIslandWorld(Player player) {
        String w = player.getWorld().getName();
        return w.equals("zalranoIslands") || w.equals("guyueislands") || w.equals("zalranoIslands_end") || w.equals("guyueislands_end") || w.equals("zalranoIslands_nether") || w.equals("guyueislands_nether");
    }

    // 钓鱼
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFish(PlayerFishEvent event) {
        // Only completed catches count; casting or reeling in nothing returns here.
        if (event.getState() != PlayerFishEvent.State.CAUGHT_FISH && event.getState() != PlayerFishEvent.State.CAUGHT_ENTITY) return;
        Player player = event.getPlayer();
        if (!isIslandWorld(player)) return;
        // 仅岛屿边界内
        Block ref = player.getLocation().getBlock();
        if (!isInOwnIsland(player, ref)) return;
        if (!levelManager.isFishingEnabled()) return;
        // Math.random() is in [0,1), so a chance of 0.25 lets roughly one catch in four through
        // and 1.0 or more always passes.
        if (Math.random() > levelManager.getFishingChance()) return;

        int exp = 0;
        if (event.getCaught() instanceof Item) {
            Item item = (Item) event.getCaught();
            Material type = item.getItemStack().getType();
            // Treasure is tested before fish, and any other material counts as junk.
            if (isTreasure(type)) exp = levelManager.getFishingTreasureExp();
            else if (isFish(type)) exp = levelManager.getFishingFishExp();
            else exp = levelManager.getFishingJunkExp();
        } else if (event.getCaught() instanceof Entity) {
            // 钓到实体视作垃圾类经验
            exp = levelManager.getFishingJunkExp();
        }

        // 雨天倍率
        try {
            if (player.getWorld().hasStorm()) {
                // Example: 5 exp with a multiplier of 1.5 gives 7.5, rounded to 8. If the check
                // throws, exp keeps its unscaled value.
                exp = (int) Math.round(exp * levelManager.getFishingRainMultiplier());
            }
        } catch (Throwable ignored) {}

        // exp stays 0 when the caught object is neither an Item nor an Entity, and nothing is
        // granted then.
        if (exp > 0) levelManager.grantExperience(player, exp);
    }

    private boolean isFish(Material m) {
        switch (m) {
            case COD:
            case SALMON:
            case PUFFERFISH:
            case TROPICAL_FISH:
                return true;
            default:
                return false;
        }
    }

    private boolean isTreasure(Material m) {
        switch (m) {
            case BOW:
            case FISHING_ROD:
            case ENCHANTED_BOOK:
            case NAME_TAG:
            case SADDLE:
            case NAUTILUS_SHELL:
                return true;
            default:
                return false;
        }
    }

    // 繁殖
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreed(EntityBreedEvent event) {
        org.bukkit.entity.LivingEntity child = event.getEntity();
        org.bukkit.entity.LivingEntity breeder = event.getBreeder();
        // Only player breeders can receive experience.
        if (!(breeder instanceof Player)) return;
        Player player = (Player) breeder;
        if (!isIslandWorld(player)) return;
        // The boundary check uses the newborn's position.
        Block ref = child.getLocation().getBlock();
        if (!isInOwnIsland(player, ref)) return;
        if (!levelManager.isBreedEnabled()) return;
        if (Math.random() > levelManager.getBreedChance()) return;

        int exp = speciesExp(child);
        if (exp > 0) levelManager.grantExperience(player, exp);
    }

    /**
     * Groups are tested in order on substrings of the entity type name, so a name matching tokens
     * from two groups gets the earlier group's value; names matching no token get the fallback
     * value.
     */
    private int speciesExp(org.bukkit.entity.Entity e) {
        String name = e.getType().name();
        if (name.contains("COW") || name.contains("SHEEP") || name.contains("PIG") || name.contains("CHICKEN")) return levelManager.getBreedCommonExp();
        if (name.contains("HORSE") || name.contains("LLAMA") || name.contains("CAMEL")) return levelManager.getBreedMountExp();
        if (name.contains("WOLF") || name.contains("CAT") || name.contains("FOX")) return levelManager.getBreedPetExp();
        return levelManager.getBreedFallbackExp();
    }

    // 工作台合成
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        if (!isIslandWorld(player)) return;
        Block ref = player.getLocation().getBlock();
        if (!isInOwnIsland(player, ref)) return;
        if (!levelManager.isCraftEnabled()) return;
        if (Math.random() > levelManager.getCraftChance()) return;

        // The reward depends on the recipe's result type and is given once per craft event; a
        // missing recipe or result gives nothing.
        ItemStack result = event.getRecipe() != null ? event.getRecipe().getResult() : null;
        if (result == null) return;
        int exp = craftExp(result.getType());
        if (exp > 0) levelManager.grantExperience(player, exp);
    }

    /**
     * BEACON returns a fixed 20 that is not read from config; the redstone group, the diamond tool
     * group and all other results use the manager's configured values.
     */
    private int craftExp(Material type) {
        switch (type) {
            case BEACON:
                return 20;
            case HOPPER:
            case OBSERVER:
            case COMPARATOR:
            case REPEATER:
            case PISTON:
            case STICKY_PISTON:
                return levelManager.getCraftRedstoneKeyExp();
            case DIAMOND_PICKAXE:
            case DIAMOND_SWORD:
            case DIAMOND_AXE:
            case DIAMOND_SHOVEL:
                return levelManager.getCraftDiamondToolsExp();
            default:
                return levelManager.getCraftDefaultExp();
        }
    }

    // 附魔
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEnchant(EnchantItemEvent event) {
        Player player = event.getEnchanter();
        if (!isIslandWorld(player)) return;
        Block ref = player.getLocation().getBlock();
        if (!isInOwnIsland(player, ref)) return;
        if (!levelManager.isEnchantEnabled()) return;
        if (Math.random() > levelManager.getEnchantChance()) return;

        int div = levelManager.getEnchantPerLevelDiv();
        int min = levelManager.getEnchantMinExp();
        int max = levelManager.getEnchantMaxExp();
        // The level cost is divided by div (treated as 1 when div is 0 or below), then clamped
        // into [min, max]. Example: cost 30, div 10 gives 3, which becomes 5 when min is 5 and max
        // is 20. Integer division truncates, so a cost of 29 also gives 2 before clamping.
        int exp = Math.min(max, Math.max(min, event.getExpLevelCost() / Math.max(1, div)));
        levelManager.grantExperience(player, exp);
    }

    // 酿造
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBrew(BrewEvent event) {
        try {
            if (event.getBlock().getWorld() == null) return;
            // 尝试识别最近玩家
            Player nearest = nearestPlayer(event.getBlock().getLocation());
            if (nearest == null) return;
            if (!isIslandWorld(nearest)) return;
            // 仅自岛范围
            if (!isInOwnIsland(nearest, event.getBlock())) return;
            if (!levelManager.isBrewEnabled()) return;
            if (Math.random() > levelManager.getBrewChance()) return;
            levelManager.grantExperience(nearest, levelManager.getBrewExp());
        } catch (Throwable ignored) {}
    }

    /**
     * Linear scan over squared distances, which keeps the same ordering without square roots. Ties
     * keep the first player seen because the comparison is strict; a world with no players yields
     * null.
     */
    private Player nearestPlayer(org.bukkit.Location loc) {
        double best = Double.MAX_VALUE; Player bestPlayer = null;
        for (Player p : loc.getWorld().getPlayers()) {
            double d = p.getLocation().distanceSquared(loc);
            if (d < best) { best = d; bestPlayer = p; }
        }
        return bestPlayer;
    }

    // 击杀（含防刷）
    private static final java.util.Map<String, java.util.Deque<Long>> killWindows = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Only kills credited to a player get a reward. The base amount comes from resolveKillBase, is
     * scaled by category multipliers (they multiply together if a name matches several
     * categories), and is then optionally reduced by the farm guard.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onKill(EntityDeathEvent event) {
        org.bukkit.entity.LivingEntity dead = event.getEntity();
        Player killer = dead.getKiller();
        if (killer == null) return;
        if (!isIslandWorld(killer)) return;
        if (!isInOwnIsland(killer, dead.getLocation().getBlock())) return;
        if (!levelManager.isKillEnabled()) return;
        if (Math.random() > levelManager.getKillChance()) return;

        int base = resolveKillBase(dead);
        // A base of 0 or less, including a configured zero, ends the handler without a reward.
        if (base <= 0) return;

        // 类型倍率：根据 EntityType 粗分类
        double multiplier = 1.0;
        String typeName = dead.getType().name();
        if (isUndead(typeName)) multiplier *= levelManager.getKillMultiplier("UNDEAD");
        if (isArthropod(typeName)) multiplier *= levelManager.getKillMultiplier("ARTHROPOD");
        if (isIllager(typeName)) multiplier *= levelManager.getKillMultiplier("ILLAGER");

        // Example: base 10 with an undead multiplier of 1.5 gives 15. A base of 1 with a
        // multiplier of 0.2 rounds to 0 and is raised to 1, so before the farm guard the amount is
        // at least 1.
        int exp = (int) Math.max(1, Math.round(base * multiplier));

        // 防刷：同一区域短时间窗口衰减
        if (levelManager.isFarmGuardEnabled()) {
            // The decay can bring exp to 0, in which case the grant below is skipped.
            exp = applyFarmGuardDecay(dead.getLocation(), exp);
        }

        if (exp > 0) levelManager.grantExperience(killer, exp);
    }

    /**
     * A negative result from the boss or elite lookup is treated as "not listed", so the lookup
     * falls through boss, then elite, then default. A zero returns at once.
     */
    private int resolveKillBase(org.bukkit.entity.LivingEntity dead) {
        String type = dead.getType().name();
        // Boss、精英、默认
        int boss = levelManager.getKillBossExp(type);
        if (boss >= 0) return boss;
        int elite = levelManager.getKillEliteExp(type);
        if (elite >= 0) return elite;
        return levelManager.getKillDefaultExp();
    }

    private boolean isUndead(String type) {
        // Substring tests, so any type name containing ZOMB or SKELE counts as undead.
        return type.contains("ZOMB") || type.contains("SKELE") || type.contains("PHANTOM") || type.contains("DROWNED") || type.contains("WITHER_SKELETON") || type.contains("STRAY") || type.contains("HUSK");
    }
    private boolean isArthropod(String type) {
        return type.contains("SPIDER") || type.contains("CAVE_SPIDER") || type.contains("SILVERFISH") || type.contains("ENDERMITE");
    }
    private boolean isIllager(String type) {
        return type.contains("ILLUSIONER") || type.contains("EVOKER") || type.contains("VEX") || type.contains("VINDICATOR") || type.contains("PILLAGER") || type.contains("RAVAGER");
    }

    /**
     * Bucket keys group locations into 4x4-block cells for each world. On each call, timestamps
     * older than the window are pruned from the front, the current kill is appended, and the queue
     * length decides the decay. The deques live in the static concurrent map killWindows, which is
     * shared by every instance. Any exception returns exp unchanged.
     */
    private int applyFarmGuardDecay(org.bukkit.Location loc, int exp) {
        try {
            // The arithmetic shift floors negative coordinates, so x = -1 to -4 share cell -1 and
            // x = 0 to 3 share cell 0.
            String key = loc.getWorld().getName() + ":" + (loc.getBlockX() >> 2) + ":" + (loc.getBlockZ() >> 2); // 粗网格
            java.util.Deque<Long> q = killWindows.computeIfAbsent(key, k -> new java.util.ArrayDeque<>());
            long now = System.currentTimeMillis();
            long windowMs = levelManager.getFarmGuardWindowSec() * 1000L;
            while (!q.isEmpty() && now - q.peekFirst() > windowMs) q.pollFirst();
            // Timestamps are appended in call order, so the front of the queue is always the
            // oldest entry, which the pruning loop relies on.
            q.addLast(now);
            int threshold = levelManager.getFarmGuardThreshold();
            int over = Math.max(0, q.size() - threshold);
            if (over <= 0) return exp;
            double rate = levelManager.getFarmGuardDecayRate();
            // Example: threshold 5 and rate 0.5; the 7th kill in the window has over = 2, so
            // factor 0.25 turns 8 exp into 2. A negative rate is clamped to 0, which zeroes every
            // kill over the threshold.
            double factor = Math.pow(Math.max(0.0, rate), over);
            return (int) Math.max(0, Math.floor(exp * factor));
        } catch (Throwable t) {
            return exp;
        }
    }

    // 每种方块每日首次放置
    private final Set<String> dailyPlacedTypes = new HashSet<>(); // key: islandUuid#material
    /** The day the marks above belong to; on a new day they are dropped. */
    private java.time.LocalDate placedDay = java.time.LocalDate.now();

    /**
     * The gate order here differs from the other handlers: the toggle and chance roll come before
     * the boundary test. After the gates, each island gets a reward only once per day for each
     * block material.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        if (!isIslandWorld(player)) return;
        if (!levelManager.isPlaceOnceEnabled()) return;
        if (Math.random() > levelManager.getPlaceOnceChance()) return;
        if (!isInOwnIsland(player, event.getBlockPlaced())) return;

        Material type = event.getBlockPlaced().getType();
        UUID islandUuid = resolveIslandUuid(player.getUniqueId());
        if (islandUuid == null) return;

        String key = islandUuid.toString() + "#" + type.name();
        // The set is cleared lazily on the first placement after the date changes, using the
        // system default time zone.
        if (!java.time.LocalDate.now().equals(placedDay)) { dailyPlacedTypes.clear(); placedDay = java.time.LocalDate.now(); }
        if (dailyPlacedTypes.contains(key)) return;
        // The key is marked before the database check, so a material that the database rejects
        // stays marked for the rest of the day.
        dailyPlacedTypes.add(key);

        // 数据库每日计数
        try {
            DatabaseManager db = plugin.getDatabaseManager();
            int count = db.getTodayCounter(islandUuid, "place_once_" + type.name());
            // The database counter covers cases the in-memory set cannot, such as a restart that
            // empties the set. If the read or the increment throws, the catch falls through and
            // the reward is still granted.
            if (count > 0) return;
            db.incrementTodayCounter(islandUuid, "place_once_" + type.name());
        } catch (Throwable ignored) {}

        levelManager.grantExperience(player, levelManager.getPlaceOnceExp());
    }

    /**
     * Returns the player's own UUID if they own an island, otherwise their owner's UUID, which can
     * be null. Any exception yields null, which makes onPlace skip the reward.
     */
    private UUID resolveIslandUuid(UUID playerUuid) {
        try {
            DatabaseManager db = plugin.getDatabaseManager();
            if (db.hasPlayerIsland(playerUuid)) return playerUuid;
            return db.getIslandOwnerUuidForMember(playerUuid);
        } catch (Throwable t) {
            return null;
        }
    }
}
