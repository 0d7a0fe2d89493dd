/*
 * Spawns, tracks and steers wither "spirits" bound to island owners. Each spawned wither gets a
 * shared tag and an owner tag, so reconcileOwnerSpirits can rebuild the in-memory index by
 * scanning loaded worlds. The number an owner should have is the smaller of the stored reserved
 * count and the slot allowance derived from island level; ensurePresence spawns or removes withers
 * to reach it. Every owner with spirits has one repeating leash task that, about once a second,
 * pulls each spirit back inside the island radius and then acts on the owner's stored mode: FOLLOW
 * picks hostile targets, FLOAT patrols a ring of waypoints, and HOLD pins the spirit in place.
 */
package org.zalrano.ZalraNoIsland.spirit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wither;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.config.SpiritConfig;

/**
 * 管理岛屿精灵(实体)：召唤/定点悬浮/目标辅助/成长
 */
public class IslandSpiritManager {
    /**
     * Added to every wither spawned here; isSpirit falls back to it for entities missing from
     * spiritEntityIds, such as those that survived a restart.
     */
    public static final String SPIRIT_TAG = "zalrano_island_spirit";
    /**
     * The full owner tag is this prefix followed by the owner UUID string; getOwnerIdFromTags
     * parses it back.
     */
    private static final String OWNER_TAG_PREFIX = "owner:";

    private final ZalraNoIsland plugin;
    /**
     * Owner UUID to spirit entity UUIDs in spawn order; dismiss and the trimming paths remove from
     * the end, so the newest spirit goes first. The lists are plain ArrayLists, so the leash task
     * and getSpirits iterate copies.
     */
    private final Map<UUID, List<UUID>> ownerToSpirits = new ConcurrentHashMap<>();
    /**
     * Flat set of tracked spirit entity ids, checked first by isSpirit before it reads scoreboard
     * tags.
     */
    private final Set<UUID> spiritEntityIds = ConcurrentHashMap.newKeySet();
    /**
     * At most one repeating task per owner; startOrRestartLeashTask cancels any previous task
     * before storing the new one.
     */
    private final Map<UUID, BukkitTask> leashTasks = new ConcurrentHashMap<>();
    /**
     * Per spirit entity, a fallback HOLD anchor, written on the first HOLD tick with no recorded
     * position or when an anchor is clamped back inside the island.
     */
    private final Map<UUID, org.bukkit.Location> holdAnchors = new ConcurrentHashMap<>();
    /**
     * Per spirit entity, its position at the start of the most recent leash check, before any
     * teleport; HOLD reads this first when choosing its anchor.
     */
    private final Map<UUID, org.bukkit.Location> lastTickLocations = new ConcurrentHashMap<>();
    
    private final SpiritConfig spiritConfig;
    private final SpiritDataStore store;

    // 巡航相关缓存
    private final Map<UUID, List<Location>> patrolPoints = new ConcurrentHashMap<>();
    /**
     * Per owner, one waypoint index shared by all of that owner's spirits; each spirit adds its
     * list position as an offset.
     */
    private final Map<UUID, Integer> patrolIndex = new ConcurrentHashMap<>();
    /**
     * Per owner, when the cached patrol ring was built; rings older than 60 seconds are rebuilt on
     * the next request.
     */
    private final Map<UUID, Long> patrolLastBuildMs = new ConcurrentHashMap<>();

    /**
     * If the register lookup throws or returns null, a fresh SpiritConfig is built, so
     * spiritConfig is never null after construction.
     */
    public IslandSpiritManager(ZalraNoIsland plugin) {
        this.plugin = plugin;
        SpiritConfig cfg = null;
        try {
            cfg = plugin.getPluginRegister().getSpiritConfig();
        } catch (Throwable ignored) {
        }
        this.spiritConfig = cfg != null ? cfg : new SpiritConfig(plugin);
        this.store = new SpiritDataStore(plugin);
    }

    /**
     * Reflects tracked entity ids only, not the stored reserved count; an owner with a reserved
     * spirit that is not spawned yet reports false.
     */
    public boolean hasSpirit(UUID ownerId) {
        List<UUID> list = ownerToSpirits.get(ownerId);
        return list != null && !list.isEmpty();
    }

    /**
     * Counts tracked ids even when their entities are not currently loaded; an unknown owner gives
     * 0.
     */
    public int getSpawnedCount(UUID ownerId) {
        List<UUID> list = ownerToSpirits.get(ownerId);
        return list == null ? 0 : list.size();
    }

    /**
     * 召唤一个新的岛屿精灵(凋零)
     */
    public LivingEntity summon(Player owner) {
        // Returns null when the owner has no island world or when anything throws; in the second
        // case the error text goes to the owner. The spawn point is the island column, offset by
        // 0.5 so the wither sits in the middle of the block.
        try {

            org.zalrano.ZalraNoIsland.world.WorldDataManager wdm = plugin.getPluginRegister().getWorldDataManager();
            if (wdm == null || !wdm.hasPlayerWorld(owner.getUniqueId())) {
                return null;
            }
            // 固定在岛屿中心上方
            Location spawnAt;
            org.zalrano.ZalraNoIsland.world.PlayerWorldData pwd = wdm.getPlayerWorld(owner.getUniqueId());
            if (pwd != null) {
                World preferredWorld = owner.getWorld();
                // The owner's current world is kept if it is the island world or its _nether/_end
                // counterpart; otherwise the stored world is looked up by name, then the owner's
                // world, then the first loaded world.
                if (preferredWorld == null || !matchesIslandWorld(preferredWorld.getName(), pwd.getWorldName())) {
                    preferredWorld = Bukkit.getWorld(pwd.getWorldName());
                }
                if (preferredWorld == null) preferredWorld = owner.getWorld();
                if (preferredWorld == null) preferredWorld = Bukkit.getWorlds().get(0);
                // Hover is at least 2 blocks above ground, or 4 when there is no config.
                int hover = spiritConfig != null ? Math.max(2, spiritConfig.getHoverOffset()) : 4;
                int groundY;
                try {
                    // If the height lookup throws, the stored island Y is used, but never below
                    // 64.
                    groundY = Math.max(preferredWorld.getMinHeight(), preferredWorld.getHighestBlockYAt(pwd.getIslandX(), pwd.getIslandZ()));
                } catch (Throwable ignored) {
                    groundY = Math.max(64, pwd.getIslandY());
                }
                // Example: ground at 70 with hover 4 gives y 74; ground clamped to a world minimum
                // of -64 gives -60.
                double y = Math.max(preferredWorld.getMinHeight() + hover, groundY + hover);
                spawnAt = new Location(preferredWorld, pwd.getIslandX() + 0.5, y, pwd.getIslandZ() + 0.5);
            } else {
                spawnAt = owner.getLocation();
            }
            World world = spawnAt.getWorld();
            if (world == null) world = owner.getWorld();
            Wither wither = (Wither) world.spawnEntity(spawnAt, EntityType.WITHER);
            wither.setCustomName(Lang.t("spirit-wither-name"));
            wither.setCustomNameVisible(true);
            // Keeps the wither from despawning when no player is near it.
            wither.setRemoveWhenFarAway(false);
            try { wither.setSilent(true); } catch (Throwable ignored) {}
            try { wither.setCanPickupItems(false); } catch (Throwable ignored) {}
            // Both tags are set before indexing, so a later reconcile scan recognises this wither
            // as belonging to the owner.
            wither.addScoreboardTag(SPIRIT_TAG);
            wither.addScoreboardTag(OWNER_TAG_PREFIX + owner.getUniqueId());
            // Order matters: the id is indexed before the leash task restarts, so the new task's
            // first run already sees this spirit.
            ownerToSpirits.computeIfAbsent(owner.getUniqueId(), k -> new ArrayList<>()).add(wither.getUniqueId());
            spiritEntityIds.add(wither.getUniqueId());
            applyStats(owner.getUniqueId(), wither);
            // Restarting instead of adding a task keeps a single timer per owner however many
            // spirits are summoned.
            startOrRestartLeashTask(owner.getUniqueId());
            return wither;
        } catch (Throwable t) {
            // String.valueOf turns a null exception message into the text "null" instead of
            // failing.
            owner.sendMessage(Lang.f("error-generic", Map.of("error", String.valueOf(t.getMessage()))));
            return null;
        }
    }

    /**
     * 给定岛屿所有者UUID与任意一个在线引用玩家(可为成员)，生成精灵实体
     */
    public LivingEntity summonForOwner(UUID ownerId, Player onlineRef) {
        // Same spawn steps as summon, but keyed by owner UUID; onlineRef may be a member or null
        // and only guides the choice of world and fallback position. Failures are logged, not
        // messaged, and return null.
        try {
            org.zalrano.ZalraNoIsland.world.WorldDataManager wdm = plugin.getPluginRegister().getWorldDataManager();
            if (wdm == null || !wdm.hasPlayerWorld(ownerId)) return null;
            org.zalrano.ZalraNoIsland.world.PlayerWorldData pwd = wdm.getPlayerWorld(ownerId);
            Location spawnAt;
            if (pwd != null) {
                World preferredWorld = onlineRef != null ? onlineRef.getWorld() : null;
                if (preferredWorld == null || !matchesIslandWorld(preferredWorld.getName(), pwd.getWorldName())) {
                    preferredWorld = Bukkit.getWorld(pwd.getWorldName());
                }
                if (preferredWorld == null && onlineRef != null) preferredWorld = onlineRef.getWorld();
                if (preferredWorld == null) preferredWorld = Bukkit.getWorlds().get(0);
                int hover = spiritConfig != null ? Math.max(2, spiritConfig.getHoverOffset()) : 4;
                int groundY;
                try {
                    groundY = Math.max(preferredWorld.getMinHeight(), preferredWorld.getHighestBlockYAt(pwd.getIslandX(), pwd.getIslandZ()));
                } catch (Throwable ignored) {
                    groundY = Math.max(64, pwd.getIslandY());
                }
                double y = Math.max(preferredWorld.getMinHeight() + hover, groundY + hover);
                spawnAt = new Location(preferredWorld, pwd.getIslandX() + 0.5, y, pwd.getIslandZ() + 0.5);
            } else {
                // Without island data, spawns at the reference player's X/Z with Y at least 64, or
                // at (0.5, 90, 0.5) in the first loaded world when there is no reference.
                World w = onlineRef != null ? onlineRef.getWorld() : Bukkit.getWorlds().get(0);
                spawnAt = new Location(w, onlineRef != null ? onlineRef.getLocation().getX() : 0.5, Math.max(64.0, onlineRef != null ? onlineRef.getLocation().getY() : 90.0), onlineRef != null ? onlineRef.getLocation().getZ() : 0.5);
            }
            World world = spawnAt.getWorld();
            if (world == null) world = onlineRef != null ? onlineRef.getWorld() : Bukkit.getWorlds().get(0);
            Wither wither = (Wither) world.spawnEntity(spawnAt, EntityType.WITHER);
            wither.setCustomName(Lang.t("spirit-wither-name"));
            wither.setCustomNameVisible(true);
            wither.setRemoveWhenFarAway(false);
            try { wither.setSilent(true); } catch (Throwable ignored) {}
            try { wither.setCanPickupItems(false); } catch (Throwable ignored) {}
            wither.addScoreboardTag(SPIRIT_TAG);
            wither.addScoreboardTag(OWNER_TAG_PREFIX + ownerId);
            ownerToSpirits.computeIfAbsent(ownerId, k -> new ArrayList<>()).add(wither.getUniqueId());
            spiritEntityIds.add(wither.getUniqueId());
            applyStats(ownerId, wither);
            startOrRestartLeashTask(ownerId);
            return wither;
        } catch (Throwable t) {
            org.zalrano.ZalraNoIsland.log.LogManager.warning(Lang.f("error-generic", Map.of("error", String.valueOf(t))));
            return null;
        }
    }

    /**
     * Prefers the owner, then the first online member in the order the database lists them;
     * returns null if nobody is online or a lookup throws.
     */
    private Player findAnyOnlineBelongPlayer(UUID ownerId) {
        try {
            Player owner = Bukkit.getPlayer(ownerId);
            if (owner != null && owner.isOnline()) return owner;
            org.zalrano.ZalraNoIsland.database.DatabaseManager db = plugin.getPluginRegister().getWorldDataManager().getDatabaseManager();
            for (UUID m : db.listIslandMemberUuids(ownerId)) {
                Player p = Bukkit.getPlayer(m);
                if (p != null && p.isOnline()) return p;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * 收回一只精灵
     */
    public boolean dismiss(Player owner) {
        // Removes the most recently summoned spirit; returns false when the owner has none
        // tracked.
        List<UUID> list = ownerToSpirits.get(owner.getUniqueId());
        if (list == null || list.isEmpty()) {
            return false;
        }
        UUID eid = list.remove(list.size() - 1);
        spiritEntityIds.remove(eid);
        // 停止任务(若归零)
        if (list.isEmpty()) {
            BukkitTask task = leashTasks.remove(owner.getUniqueId());
            if (task != null) {
                task.cancel();
            }
        }
        // An entity that is not currently loaded is not found here and stays in the world, but it
        // has already been dropped from both indexes.
        Entity e = findEntityByUUID(eid);
        if (e != null) {
            e.remove();
        }
        // 清理Hold锚点
        holdAnchors.remove(eid);
        return true;
    }

    /**
     * Null gives false; a tag read that throws also gives false.
     */
    public boolean isSpirit(Entity entity) {
        if (entity == null) {
            return false;
        }
        if (spiritEntityIds.contains(entity.getUniqueId())) {
            return true;
        }
        try {
            return entity.getScoreboardTags().contains(SPIRIT_TAG);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Uses the first owner tag found; a malformed UUID throws IllegalArgumentException, which is
     * caught and gives null.
     */
    public UUID getOwnerIdFromTags(Entity entity) {
        try {
            for (String tag : entity.getScoreboardTags()) {
                if (tag.startsWith(OWNER_TAG_PREFIX)) {
                    return UUID.fromString(tag.substring(OWNER_TAG_PREFIX.length()));
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Linear scan over every entity in every loaded world; the leash task calls it once per spirit
     * per run, so cost grows with the total entity count.
     */
    public Entity findEntityByUUID(UUID entityId) {
        for (World w : Bukkit.getWorlds()) {
            for (Entity e : w.getEntities()) {
                if (e.getUniqueId().equals(entityId)) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Timer runs on the main server thread, first after 20 ticks and then every 20 ticks. It stays
     * scheduled while the owner has no spirits or is offline; those runs simply return.
     */
    private void startOrRestartLeashTask(UUID ownerId) {
        BukkitTask exist = leashTasks.remove(ownerId);
        if (exist != null) {
            exist.cancel();
        }
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            try {
                List<UUID> ids = ownerToSpirits.get(ownerId);
                if (ids == null || ids.isEmpty()) return;
                Player owner = Bukkit.getPlayer(ownerId);
                // With the owner offline, spirits are not leashed, healed or steered.
                if (owner == null) return;
                org.zalrano.ZalraNoIsland.world.WorldDataManager wdm = plugin.getPluginRegister().getWorldDataManager();
                org.zalrano.ZalraNoIsland.world.PlayerWorldData pwd = wdm != null ? wdm.getPlayerWorld(ownerId) : null;
                if (pwd == null) return;

                // 读取固定悬浮高度（若已设置）
                Integer fixedY = store.getFixedHoverY(ownerId);

                int hover = spiritConfig != null ? Math.max(2, spiritConfig.getHoverOffset()) : 4;
                // 基于存储的岛屿数据构造中心
                Location center = pwd.getSpawnLocation();
                if (center == null) center = new Location(owner.getWorld(), pwd.getIslandX() + 0.5, 0.0, pwd.getIslandZ() + 0.5);
                // 若主人当前在岛屿相关世界，使用其世界作为中心世界
                try { if (owner.getWorld() != null && center.getWorld() != owner.getWorld() && matchesIslandWorld(owner.getWorld().getName(), pwd.getWorldName())) { center = new Location(owner.getWorld(), pwd.getIslandX() + 0.5, center.getY(), pwd.getIslandZ() + 0.5);} } catch (Throwable ignored) {}
                try {
                    if (fixedY != null) {
                        // Fixed Y is clamped to [minHeight + 1, maxHeight - 2]; with minHeight -64
                        // and maxHeight 320, a stored 400 becomes 318 and -100 becomes -63.
                        center.setY(Math.max(center.getWorld().getMinHeight() + 1, Math.min(center.getWorld().getMaxHeight() - 2, fixedY)));
                    } else {
                        int groundY = Math.max(center.getWorld().getMinHeight(), center.getWorld().getHighestBlockYAt(center));
                        center.setY(Math.max(center.getWorld().getMinHeight() + hover, groundY + hover));
                    }
                } catch (Throwable ignored) { center.setY(Math.max(64, pwd.getIslandY() + hover)); }
                // Iterates a snapshot so changes to the owner's list during the loop cannot
                // disturb the iteration.
                for (UUID sid : new ArrayList<>(ids)) {
                    Entity e = findEntityByUUID(sid);
                    // Ids whose entity is not loaded, or not living, are skipped but stay indexed.
                    if (!(e instanceof LivingEntity)) continue;
                    // The island radius is compared against the straight 3D distance to the
                    // centre, so height difference also counts.
                    int radius = pwd.getIslandRadius();
                    Location cur = e.getLocation();
                    // A spirit left in another world than the centre counts as out of range.
                    double dist = cur.getWorld() == center.getWorld() ? cur.distance(center) : Double.MAX_VALUE;
                    // Because this write happens before the HOLD branch reads it, the HOLD anchor
                    // is normally this spirit's position at the start of the same run.
                    try { lastTickLocations.put(sid, cur.clone()); } catch (Throwable ignored) {}
                    // Out of range, in another world, or within 2 blocks of the world floor: the
                    // spirit is teleported to the centre and its mode handling is skipped for this
                    // run.
                    if (dist > radius || cur.getY() < (e.getWorld().getMinHeight() + 2)) {
                        e.teleport(center);
                        continue;
                    }
                    try {
                        if (e instanceof Wither w) {
                            SpiritDataStore.Mode mode = store.getMode(ownerId);
                            // 模式化 AI/重力/速度 设置
                            try {
                                // HOLD turns off AI and gravity; every other mode turns both back
                                // on, so leaving HOLD restores movement on the next run.
                                if (mode == SpiritDataStore.Mode.HOLD) { 
                                    // HOLD：不受重力影响且无视AI移动
                                    try { w.setAI(false); } catch (Throwable ignored) {}
                                    try { w.setGravity(false); } catch (Throwable ignored) {}
                                    try { w.setVelocity(new Vector(0,0,0)); } catch (Throwable ignored) {}
                                } else {
                                    try { w.setAI(true); } catch (Throwable ignored) {}
                                    try { w.setGravity(true); } catch (Throwable ignored) {}
                                }
                            } catch (Throwable ignored) {}
                            // 无目标或非跟随模式：缓慢恢复
                            try {
                                // Out-of-combat regeneration also applies in FLOAT and HOLD even
                                // with a target. Example: max 300, health 299.8, step 0.5 gives
                                // 300, because it is capped at max.
                                if (w.getTarget() == null || mode != SpiritDataStore.Mode.FOLLOW) {
                                    double max = w.getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH).getBaseValue();
                                    double healthCurrent = w.getHealth();
                                    double step = spiritConfig != null ? Math.max(0.0, spiritConfig.getOocRegenPerTick()) : 0.5;
                                    if (healthCurrent < max) w.setHealth(Math.min(max, healthCurrent + step));
                                }
                            } catch (Throwable ignored) {}
                            // 分模式
                            if (mode == SpiritDataStore.Mode.FOLLOW) {
                                // Search range is at least 8 blocks, 16 without config.
                                int range = spiritConfig != null ? Math.max(8, spiritConfig.getAssistRange()) : 16;
                                // 维护目标：若无目标或目标无效/远距/为本岛主人或成员，则重新选择
                                org.bukkit.entity.LivingEntity curTarget = w.getTarget();
                                // A live target is compared by distance only when in the same
                                // world, because Bukkit's distanceSquared throws across worlds;
                                // range 16 allows squared distance up to 256.
                                boolean needNew = (curTarget == null || curTarget.isDead() || !curTarget.isValid());
                                if (!needNew && curTarget.getWorld() == w.getWorld()) {
                                    double d2 = curTarget.getLocation().distanceSquared(w.getLocation());
                                    needNew = d2 > (range * range);
                                }
                                // A target that is the owner or a member of the owner's island is
                                // dropped; membership comes from a database lookup of the player's
                                // island owner.
                                if (!needNew && curTarget instanceof Player) {
                                    UUID tgtId = ((Player) curTarget).getUniqueId();
                                    UUID belongOwner = plugin.getPluginRegister().getWorldDataManager().getDatabaseManager().getIslandOwnerUuidForMember(tgtId);
                                    boolean isOwner = tgtId.equals(ownerId);
                                    boolean isMember = belongOwner != null && belongOwner.equals(ownerId);
                                    if (isOwner || isMember) { needNew = true; w.setTarget(null); }
                                }
                                if (needNew) {
                                    LivingEntity best = null; double bestDsq = Double.MAX_VALUE;
                                    // Candidates come from a cube of half-size range around the
                                    // spirit; withers are excluded, so spirits never select each
                                    // other.
                                    for (Entity ne : w.getNearbyEntities(range, range, range)) {
                                        if (ne instanceof LivingEntity le && !le.isDead() && le.isValid() && !(le instanceof Wither)) {
                                            // 仅攻击岛屿内目标
                                            if (le.getLocation().distanceSquared(center) > (double) radius * radius) continue;
                                            boolean allowed = false;
                                            // Players are allowed unless they are the owner or a
                                            // member; monsters are allowed; any other living
                                            // entity, such as an animal, is never chosen.
                                            if (le instanceof Player) {
                                                UUID pid = ((Player) le).getUniqueId();
                                                UUID belongOwner = plugin.getPluginRegister().getWorldDataManager().getDatabaseManager().getIslandOwnerUuidForMember(pid);
                                                boolean isOwner = pid.equals(ownerId);
                                                boolean isMember = belongOwner != null && belongOwner.equals(ownerId);
                                                allowed = !(isOwner || isMember);
                                            } else if (le instanceof Monster) {
                                                allowed = true; // 仅对玩家和敌对怪物生效
                                            }
                                            if (!allowed) continue;
                                            double dsq = le.getLocation().distanceSquared(w.getLocation());
                                            // The nearest candidate wins; on equal distance the
                                            // first one found is kept.
                                            if (dsq < bestDsq) { bestDsq = dsq; best = le; }
                                        }
                                    }
                                    // With no candidate, the previous target stays, or stays
                                    // cleared if it was a friendly player.
                                    if (best != null) w.setTarget(best);
                                }
                            } else if (mode == SpiritDataStore.Mode.FLOAT) {
                                // 定点巡航（不超出岛屿）：使用缓存路径或构建圆形路径
                                if (w.getTarget() == null) {
                                    List<org.bukkit.Location> pts = getOrBuildPatrolPoints(ownerId, center, radius);
                                    if (!pts.isEmpty()) {
                                        // Spirits spread along the ring by their list position:
                                        // with 8 points, base index 3 and offset 2, the waypoint
                                        // is index 5. A missing index (-1) is treated as 0.
                                        int idxOffset = ids.indexOf(sid);
                                        int baseIdx = patrolIndex.getOrDefault(ownerId, 0);
                                        int idx = (baseIdx + Math.max(0, idxOffset)) % pts.size();
                                        Location waypoint = pts.get(idx);
                                        try {
                                            // The three-argument overload returns fresh copies, so
                                            // changing this waypoint's Y does not alter the cached
                                            // ring.
                                            if (fixedY != null) {
                                                waypoint.setY(Math.max(w.getWorld().getMinHeight() + 1, Math.min(w.getWorld().getMaxHeight() - 2, fixedY)));
                                            } else {
                                                int gy = Math.max(w.getWorld().getMinHeight(), w.getWorld().getHighestBlockYAt(waypoint));
                                                waypoint.setY(Math.max(w.getWorld().getMinHeight() + hover, gy + hover));
                                            }
                                        } catch (Throwable ignored) {}
                                        // Reaching within 2.5 blocks (squared 6.25) advances the
                                        // shared index, which moves every spirit of this owner one
                                        // waypoint forward.
                                        double reach = 2.5;
                                        if (w.getLocation().distanceSquared(waypoint) <= reach * reach) {
                                            patrolIndex.put(ownerId, (baseIdx + 1) % pts.size());
                                        } else {
                                            // Patrol speed defaults to 0.35 without config;
                                            // moveTowards clamps it.
                                            moveTowards(w, waypoint, spiritConfig != null ? spiritConfig.getPatrolSpeed() : 0.35);
                                        }
                                    }
                                }
                            } else if (mode == SpiritDataStore.Mode.HOLD) {
                                // HOLD：清除目标，完全不移动，固定坐标
                                if (w.getTarget() != null) { try { w.setTarget(null); } catch (Throwable ignored) {} }
                                // Velocity is zeroed on every HOLD run, alongside the AI and
                                // gravity settings made above.
                                try { w.setVelocity(new Vector(0,0,0)); } catch (Throwable ignored) {}
                                // 锁定到上一巡检位置，若未记录则以当前位置为锚点
                                Location anchor = null;
                                try { anchor = lastTickLocations.getOrDefault(sid, null); } catch (Throwable ignored) {}
                                if (anchor == null) anchor = holdAnchors.get(sid);
                                // Only when neither a last-run position nor a stored anchor exists
                                // is the current location recorded as the anchor.
                                if (anchor == null) { anchor = w.getLocation().clone(); holdAnchors.put(sid, anchor.clone()); }
                                // 若存在固定悬浮高度，强制保持
                                try {
                                    if (fixedY != null) {
                                        anchor.setY(Math.max(w.getWorld().getMinHeight() + 1, Math.min(w.getWorld().getMaxHeight() - 2, fixedY)));
                                    } else {
                                        int gy = Math.max(w.getWorld().getMinHeight(), w.getWorld().getHighestBlockYAt(anchor));
                                        anchor.setY(Math.max(w.getWorld().getMinHeight() + hover, gy + hover));
                                    }
                                } catch (Throwable ignored) {}
                                // 护航半径边界约束：绝不越界
                                double maxDsq = (double) radius * radius;
                                if (anchor.distanceSquared(center) > maxDsq) {
                                    // 将锚点压回边界内
                                    try {
                                        Vector v = anchor.toVector().subtract(center.toVector());
                                        Vector nv = v.normalize().multiply(Math.max(1.0, radius - 1));
                                        Location clamped = center.clone().add(nv);
                                        int gy = Math.max(w.getWorld().getMinHeight(), w.getWorld().getHighestBlockYAt(clamped));
                                        clamped.setY(Math.max(w.getWorld().getMinHeight() + hover, gy + hover));
                                        anchor = clamped;
                                        holdAnchors.put(sid, anchor.clone());
                                    } catch (Throwable ignored) {}
                                }
                                // 强制漂移纠正（轻微）：若偏移超阈值，直接传送回
                                double maxDrift = 0.49; // 仅纠正明显漂移
                                if (w.getLocation().distanceSquared(anchor) > maxDrift * maxDrift) {
                                    w.teleport(anchor);
                                }
                            }
                        }
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}
        }, 20L, 20L);
        leashTasks.put(ownerId, task);
    }

    /**
     * Cached per owner and rebuilt when missing, when the configured count (clamped to 4..16,
     * default 8) changes, or after 60 seconds. The centre is only used on rebuild. The shared
     * index survives rebuilds and callers take it modulo the size. Returns an empty list if
     * anything throws.
     */
    private java.util.List<org.bukkit.Location> getOrBuildPatrolPoints(UUID ownerId, Location center) {
        try {
            long now = System.currentTimeMillis();
            Long last = patrolLastBuildMs.get(ownerId);
            java.util.List<org.bukkit.Location> pts = patrolPoints.get(ownerId);
            int desired = spiritConfig != null ? Math.max(4, Math.min(16, spiritConfig.getPatrolPoints())) : 8;
            boolean needRebuild = pts == null || pts.size() != desired || last == null || (now - last) > 60000L; // 1分钟刷新
            if (needRebuild) {
                // Ring radius is at least 6 blocks, 10 without config.
                pts = buildCirclePatrol(center, spiritConfig != null ? Math.max(6, spiritConfig.getPatrolRadius()) : 10, desired);
                patrolPoints.put(ownerId, pts);
                patrolIndex.putIfAbsent(ownerId, 0);
                patrolLastBuildMs.put(ownerId, now);
            }
            return pts;
        } catch (Throwable t) {
            return java.util.Collections.emptyList();
        }
    }

    /**
     * Returns copies; points beyond islandRadius are pulled toward the centre to radius - 1.
     * Example: a ring of radius 10 on an island of radius 8 puts every point 7 from the centre.
     * Distance is measured in 3D, so waypoint height also counts.
     */
    private java.util.List<org.bukkit.Location> getOrBuildPatrolPoints(UUID ownerId, Location center, int islandRadius) {
        java.util.List<org.bukkit.Location> pts = getOrBuildPatrolPoints(ownerId, center);
        if (pts.isEmpty()) return pts;
        // 处理超出岛屿半径的点
        double maxDsq = (double) islandRadius * islandRadius;
        java.util.List<org.bukkit.Location> clipped = new java.util.ArrayList<>(pts.size());
        for (org.bukkit.Location p : pts) {
            if (p.distanceSquared(center) <= maxDsq) {
                clipped.add(p.clone());
            } else {
                // 将点往中心方向收缩到边界内
                org.bukkit.util.Vector v = p.toVector().subtract(center.toVector());
                org.bukkit.util.Vector nv = v.normalize().multiply(Math.max(1.0, islandRadius - 1));
                org.bukkit.Location np = center.clone().add(nv);
                clipped.add(np);
            }
        }
        return clipped;
    }

    /**
     * Points are evenly spaced at angle 2πi/n; with n 8 and radius 10, i = 2 gives π/2 and lands
     * at (centre X, centre Z + 10). If something throws partway, the points built so far are
     * returned.
     */
    private java.util.List<org.bukkit.Location> buildCirclePatrol(Location center, int radius, int points) {
        java.util.List<org.bukkit.Location> list = new java.util.ArrayList<>(points);
        try {
            int hover = spiritConfig != null ? Math.max(2, spiritConfig.getHoverOffset()) : 4;
            for (int i = 0; i < points; i++) {
                double angle = (2.0 * Math.PI * i) / points;
                double x = center.getX() + radius * Math.cos(angle);
                double z = center.getZ() + radius * Math.sin(angle);
                Location loc = new Location(center.getWorld(), x, 0.0, z);
                try {
                    int gy = Math.max(center.getWorld().getMinHeight(), center.getWorld().getHighestBlockYAt(loc));
                    loc.setY(Math.max(center.getWorld().getMinHeight() + hover, gy + hover));
                } catch (Throwable ignored) {
                    // When terrain height is unavailable, uses the centre's Y, but not below the
                    // world minimum plus hover.
                    loc.setY(Math.max(center.getWorld().getMinHeight() + hover, center.getY()));
                }
                list.add(loc);
            }
        } catch (Throwable ignored) {}
        return list;
    }

    /**
     * Steers by setting velocity, not by pathfinding. Does nothing within 0.5 blocks of the
     * target. Speed is clamped to 0.1..0.9, then the vertical part to ±0.4; a target straight
     * above at speed 0.9 gives velocity (0, 0.4, 0).
     */
    private void moveTowards(Wither w, Location target, double speed) {
        try {
            Location cur = w.getLocation();
            Vector vec = target.toVector().subtract(cur.toVector());
            double dist = vec.length();
            if (dist < 0.5) return;
            Vector v = vec.normalize().multiply(Math.max(0.1, Math.min(0.9, speed)));
            v.setY(Math.max(-0.4, Math.min(0.4, v.getY())));
            w.setVelocity(v);
        } catch (Throwable ignored) {}
    }

    /**
     * Stats grow linearly from level 1 (lower stored levels count as 1): with defaults, level 5
     * gives 300 + 4 × 20 = 380 health and 6 + 4 × 1 = 10 damage. Health is set to the new maximum
     * (or the entity's effective maximum if lower), so this call also refills health.
     */
    public void applyStats(UUID ownerId, Wither wither) {
        try {
            int level = Math.max(1, store.getLevel(ownerId));
            double baseHp = spiritConfig != null ? spiritConfig.getBaseHealth() : 300.0;
            double baseDmg = spiritConfig != null ? spiritConfig.getBaseDamage() : 6.0;
            double hpPer = spiritConfig != null ? spiritConfig.getHealthPerLevel() : 20.0;
            double dmgPer = spiritConfig != null ? spiritConfig.getDamagePerLevel() : 1.0;
            double max = baseHp + (level - 1) * hpPer;
            try {
                wither.getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH).setBaseValue(max);
                wither.setHealth(Math.min(wither.getMaxHealth(), max));
            } catch (Throwable ignored) {}
            try {
                wither.getAttribute(org.bukkit.attribute.Attribute.GENERIC_ATTACK_DAMAGE).setBaseValue(baseDmg + (level - 1) * dmgPer);
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
    }

    // 额度与数量对外接口
    public int getAllowedSlots(UUID ownerId) {
        // Slots come from the config's table for the island level; a missing island record counts
        // as level 1, and any exception gives 1 slot.
        try {
            org.zalrano.ZalraNoIsland.database.DatabaseManager db = plugin.getDatabaseManager();
            org.zalrano.ZalraNoIsland.database.PlayerIslandData island = db.getPlayerIsland(ownerId);
            int lv = island != null ? island.getIslandLevel() : 1;
            return spiritConfig != null ? spiritConfig.getAllowedSlots(lv) : 1;
        } catch (Throwable t) {
            return 1;
        }
    }

    public int getReservedCount(UUID ownerId) {
        // Reports 0 while the stored level is below 1, whatever count is stored.
        return store.getLevel(ownerId) >= 1 ? store.getCount(ownerId) : 0;
    }

    public void incReserved(UUID ownerId) {
        // A negative stored count is treated as 0 before adding 1.
        store.setCount(ownerId, Math.max(0, store.getCount(ownerId)) + 1);
    }

    public void decReserved(UUID ownerId) {
        // Never goes below 0; decrementing a count of 0 leaves 0.
        store.setCount(ownerId, Math.max(0, store.getCount(ownerId) - 1));
    }

    /**
     * Example: reserved 3 and allowed 2 give want 2; with 1 spawned, one more is summoned; with 4
     * spawned, the two newest are removed. Reconciling first makes the spawned count match the
     * tagged withers actually present in loaded worlds.
     */
    public void ensurePresence(UUID ownerId) {
        // 先对账该主人在世界中的实体，清理非法多余的并重建索引
        reconcileOwnerSpirits(ownerId);
        int reserved = store.getCount(ownerId);
        int allowed = getAllowedSlots(ownerId);
        int want = Math.min(reserved, allowed);
        int spawned = getSpawnedCount(ownerId);
        int need = want - spawned;
        if (need < 0) {
            // 若当前生成数超出期望，尝试收回多余个体
            try {
                List<UUID> ids = ownerToSpirits.get(ownerId);
                if (ids != null) {
                    int toRemove = -need;
                    for (int i = 0; i < toRemove && !ids.isEmpty(); i++) {
                        UUID sid = ids.remove(ids.size() - 1);
                        spiritEntityIds.remove(sid);
                        Entity e = findEntityByUUID(sid);
                        if (e != null) e.remove();
                    }
                    if (ids.isEmpty()) {
                        BukkitTask t = leashTasks.remove(ownerId);
                        if (t != null) t.cancel();
                    }
                }
            } catch (Throwable ignored) {}
            return;
        }
        if (need == 0) return;
        // 找一个在线成员作为参考玩家

        Player ref = findAnyOnlineBelongPlayer(ownerId);
        // Spawns nothing unless the owner or an island member is online.
        if (ref == null) return;
        // Each summon restarts the leash task; a failed summon returns null and is not retried
        // here.
        for (int i = 0; i < need; i++) {
            summonForOwner(ownerId, ref);
        }
    }

    /**
     * 仅确保“索引与巡检任务”已建立，不进行召唤。
     */
    public void ensurePresenceNoSummon(UUID ownerId) {
        // Reconciles and aligns the leash task with the result, without ever spawning.
        reconcileOwnerSpirits(ownerId);
        List<UUID> ids = ownerToSpirits.get(ownerId);
        if (ids != null && !ids.isEmpty()) {
            startOrRestartLeashTask(ownerId);
        } else {
            // 若精灵不存在，确保巡检任务已取消
            BukkitTask t = leashTasks.remove(ownerId);
            if (t != null) t.cancel();
        }
    }

    /**
     * 重新对账：扫描所有世界，找出该主人名下、带有精灵标签的凋零，并重建内存索引。
     * 同时根据当前额度裁剪多余实体。
     */
    private void reconcileOwnerSpirits(UUID ownerId) {
        // Replaces the owner's list with the tagged withers found in loaded worlds, in scan order,
        // then removes extras from the end of that order. Example: 5 found with want 3 removes the
        // last 2 and keeps the first 3. With want 0, all are removed and the list becomes empty.
        try {
            Set<UUID> found = new java.util.LinkedHashSet<>();
            for (World w : Bukkit.getWorlds()) {
                for (Entity e : w.getEntities()) {
                    try {
                        if (!(e instanceof Wither)) continue;
                        if (!isSpirit(e)) continue;
                        UUID ownerFromTag = getOwnerIdFromTags(e);
                        if (ownerFromTag != null && ownerFromTag.equals(ownerId)) {
                            found.add(e.getUniqueId());
                        }
                    } catch (Throwable ignored) {}
                }
            }
            // 重建索引
            ownerToSpirits.put(ownerId, new ArrayList<>(found));
            // Adds the found ids so isSpirit can answer from memory without reading tags.
            spiritEntityIds.addAll(found);
            // 裁剪多余
            int reserved = store.getCount(ownerId);
            int allowed = getAllowedSlots(ownerId);
            int want = Math.min(reserved, allowed);
            if (found.size() > want) {
                int extra = found.size() - want;
                List<UUID> list = new ArrayList<>(found);
                for (int i = 0; i < extra; i++) {
                    UUID sid = list.get(list.size() - 1 - i);
                    spiritEntityIds.remove(sid);
                    Entity e = findEntityByUUID(sid);
                    if (e != null) {
                        try { e.remove(); } catch (Throwable ignored) {}
                    }
                }
                // 更新索引到裁剪后集合
                List<UUID> kept = list.subList(0, want);
                ownerToSpirits.put(ownerId, new ArrayList<>(kept));
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Matches the stored world name exactly or with the suffix _nether or _end; for stored
     * "island", "island_nether" matches but "island_the_end" does not. A null name gives false.
     */
    private boolean matchesIslandWorld(String currentWorldName, String storedMainWorldName) {
        if (currentWorldName == null || storedMainWorldName == null) return false;
        if (currentWorldName.equals(storedMainWorldName)) return true;
        if (currentWorldName.equals(storedMainWorldName + "_nether")) return true;
        if (currentWorldName.equals(storedMainWorldName + "_end")) return true;
        return false;
    }

    /**
     * Untracks the dead spirit and lowers the reserved count, so ensurePresence does not respawn
     * it. The leash task is left running and returns early once the list is empty.
     */
    public void onSpiritDeath(UUID ownerId, UUID spiritId) {
        try {
            List<UUID> list = ownerToSpirits.get(ownerId);
            if (list != null) {
                list.remove(spiritId);
            }
            spiritEntityIds.remove(spiritId);
            decReserved(ownerId);
        } catch (Throwable ignored) {}
    }

    /**
     * Returns only loaded withers from the tracked ids; unknown owners and unloaded entities yield
     * an empty or shorter list.
     */
    public List<Wither> getSpirits(UUID ownerId) {
        List<Wither> result = new ArrayList<>();
        List<UUID> ids = ownerToSpirits.get(ownerId);
        if (ids == null) {
            return result;
        }
        for (UUID sid : new ArrayList<>(ids)) {
            Entity e = findEntityByUUID(sid);
            if (e instanceof Wither) {
                result.add((Wither) e);
            }
        }
        return result;
    }

    /**
     * Removes the spirits from the world but leaves the stored reserved count untouched, so
     * ensurePresence can bring them back later.
     */
    public void hideAll(UUID ownerId) {
        List<UUID> ids = ownerToSpirits.get(ownerId);
        if (ids == null || ids.isEmpty()) {
            return;
        }
        for (UUID sid : new ArrayList<>(ids)) {
            Entity e = findEntityByUUID(sid);
            if (e != null) {
                e.remove();
            }
            spiritEntityIds.remove(sid);
        }
        ids.clear();
        BukkitTask t = leashTasks.remove(ownerId);
        if (t != null) {
            t.cancel();
        }
        // 额外扫描所有世界，确保所有归属该主人的精灵实体被移除
        try {
            for (World w : Bukkit.getWorlds()) {
                for (Entity e : w.getEntities()) {
                    try {
                        if (!(e instanceof Wither)) continue;
                        if (!isSpirit(e)) continue;
                        UUID ownerFromTag = getOwnerIdFromTags(e);
                        if (ownerFromTag != null && ownerFromTag.equals(ownerId)) {
                            UUID uid = e.getUniqueId();
                            try { e.remove(); } catch (Throwable ignored) {}
                            spiritEntityIds.remove(uid);
                        }
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Applies to each loaded spirit in the target's world within the configured range, compared
     * squared (16 gives 256). The leash task may still override it: FOLLOW drops friendly players
     * and out-of-range targets, and HOLD clears targets on its next run. A null target throws
     * inside each per-spirit catch, so no spirit changes.
     */
    public void setAssistTarget(UUID ownerId, LivingEntity target) {
        int range = spiritConfig != null ? spiritConfig.getAssistRange() : 16;
        for (Wither w : getSpirits(ownerId)) {
            try {
                if (w.getWorld() == target.getWorld() && w.getLocation().distanceSquared(target.getLocation()) <= range * range) {
                    w.setTarget(target);
                }
            } catch (Throwable ignored) {}
        }
    }

    public SpiritDataStore getStore() { return store; }

    public org.zalrano.ZalraNoIsland.config.SpiritConfig getSpiritConfig() { return spiritConfig; }
}
