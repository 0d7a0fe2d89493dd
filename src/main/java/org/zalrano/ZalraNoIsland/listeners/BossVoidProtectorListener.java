/*
 * Keeps boss mobs out of the void. Bosses are recognised by scoreboard tags, metadata or earlier
 * tracking; spawn events add them to a shared tracked set, and death events or the repeating scan
 * drop them. The scan records each tracked boss's last grounded spot and pulls it up when it sinks
 * near the world floor, while void damage also triggers a pull and is then cancelled. safePullUp
 * prefers the owning island's spawn, otherwise searches for a landing spot around a stored center
 * or the last ground point, and is throttled per boss.
 */
package org.zalrano.ZalraNoIsland.listeners;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.log.LogManager;
import org.zalrano.ZalraNoIsland.register.PluginRegister;
import org.zalrano.ZalraNoIsland.world.PlayerWorldData;
import org.zalrano.ZalraNoIsland.world.WorldDataManager;

public class BossVoidProtectorListener implements Listener {
    private final ZalraNoIsland plugin;
    /**
     * UUIDs of bosses seen at spawn; a concurrent set, so the scan can remove entries while
     * iterating over it.
     */
    private final Set<UUID> trackedBosses = ConcurrentHashMap.newKeySet();
    /**
     * Last location where a tracked boss stood on the ground or above a solid block; a fallback
     * target for safePullUp when no boss center metadata exists.
     */
    private final Map<UUID, Location> lastGround = new ConcurrentHashMap<>();
    /**
     * Wall-clock milliseconds of each boss's last successful teleport, used to ignore repeat pulls
     * within one second.
     */
    private final Map<UUID, Long> lastPullAt = new ConcurrentHashMap<>();

    public BossVoidProtectorListener(ZalraNoIsland plugin){
        this.plugin = plugin;
        try {
            // 周期扫描：记录最近地面，并拉回掉入虚空的 Boss
            Bukkit.getScheduler().runTaskTimer(plugin, () -> {
                for (UUID id : trackedBosses) {
                    try {
                        Entity e = Bukkit.getEntity(id);
                        // A boss that is unloaded, removed or no longer living drops out of
                        // tracking, with its lastGround and lastPullAt entries.
                        if (!(e instanceof LivingEntity le)) { trackedBosses.remove(id); lastGround.remove(id); lastPullAt.remove(id); continue; }
                        World w = le.getWorld();
                        if (le.isDead() || w == null) { trackedBosses.remove(id); lastGround.remove(id); lastPullAt.remove(id); continue; }
                        // 记录最近地面位置
                        try{
                            // A boss is counted as grounded either by the entity flag or by a
                            // solid block directly under its feet, so standing on a block edge
                            // still records a position.
                            if (le.isOnGround() || w.getBlockAt(le.getLocation().clone().add(0, -1, 0)).getType().isSolid()){
                                lastGround.put(id, le.getLocation().clone());
                            }
                        }catch(Throwable ignored){}
                        // 若接近或进入虚空高度，立即拉回
                        if (le.getLocation().getY() < (w.getMinHeight() + 4)) {
                            // Triggers at four blocks above the world floor, before void damage
                            // begins; with a minimum height of -64, any Y below -60 pulls the boss
                            // up.
                            safePullUp(le);
                        }
                    } catch (Throwable ignored) {}
                }
            }, 40L, 5L);
        } catch (Throwable ignored) {}
    }

    /**
     * Only entities that already carry a boss tag or metadata at spawn get tracked; anything added
     * later is found by isBossEntity's tag checks instead.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent event) {
        Entity e = event.getEntity();
        if (isBossEntity(e)) {
            trackedBosses.add(e.getUniqueId());
        }
    }

    /**
     * Clears state for every dying entity, boss or not; removing an absent key has no effect.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(EntityDeathEvent event) {
        Entity e = event.getEntity();
        trackedBosses.remove(e.getUniqueId());
        lastGround.remove(e.getUniqueId());
        lastPullAt.remove(e.getUniqueId());
    }

    /**
     * Runs at HIGHEST so the damage is cancelled before MONITOR listeners, which ignore cancelled
     * events, see it.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onVoidDamage(EntityDamageEvent event) {
        if (event.getCause() != EntityDamageEvent.DamageCause.VOID) return;
        if (!(event.getEntity() instanceof LivingEntity)) return;
        Entity e = event.getEntity();
        if (!isBossEntity(e)) return;
        LivingEntity boss = (LivingEntity) e;

        // 立即拉回并提供短暂无敌，最后再取消伤害
        safePullUp(boss);
        // Twenty ticks of invulnerability cover the moments right after the teleport, so the boss
        // does not take damage again before it lands.
        try { boss.setNoDamageTicks(20); } catch (Throwable ignored) {}
        try { boss.setFallDistance(0f); } catch (Throwable ignored) {}
        // Cancelled after the teleport, so even a throttled or failed pull still prevents this
        // hit.
        event.setCancelled(true);
    }

    /**
     * A boss is any entity with one of three scoreboard tags or one of three metadata keys;
     * failing those checks, membership in trackedBosses decides.
     */
    private boolean isBossEntity(Entity e) {
        try {
            try {
                if (!e.getScoreboardTags().isEmpty()) {
                    Set<String> tags = e.getScoreboardTags();
                    if (tags.contains("GI_BOSS") || tags.contains("ZALRANO_BOSS") || tags.contains("GIBOSS")) return true;
                }
            } catch (Throwable ignored) {}
            try {
                if (e.hasMetadata("gi_boss") || e.hasMetadata("zalrano_boss") || e.hasMetadata("GI_BOSS")) return true;
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
        // Keeps an entity counted as a boss even if its tags or metadata are gone after spawn.
        return trackedBosses.contains(e.getUniqueId());
    }

    /**
     * Resolves a destination in two stages: the owner's island spawn first, then a searched
     * landing spot near the boss center, the last ground point or the current position. Any
     * failure is logged as a warning rather than thrown.
     */
    private void safePullUp(LivingEntity entity) {
        try {
            UUID id = entity.getUniqueId();
            long now = System.currentTimeMillis();
            Long last = lastPullAt.get(id);
            // lastPullAt is only written after a teleport, so a pull at t=0 blocks calls until
            // t=1000; a call at t=400 returns without moving the boss.
            if (last != null && (now - last) < 1000L) return; // 1秒节流

            World world = entity.getWorld();
            if (world == null) return;

            // 优先拉回到玩家岛屿的出生点
            try {
                // The owner comes from gi_boss_owner metadata parsed as a UUID; only if that is
                // missing or unparsable is the island at the boss's location looked up.
                WorldDataManager wdm = null; try { PluginRegister pr = plugin.getPluginRegister(); if (pr != null) wdm = pr.getWorldDataManager(); } catch(Throwable ignored) {}
                UUID ownerUuid = null;
                try { if (entity.hasMetadata("gi_boss_owner")) { String rawOwner = entity.getMetadata("gi_boss_owner").get(0).asString(); ownerUuid = UUID.fromString(rawOwner); } } catch(Throwable ignored) {}
                if (ownerUuid == null && wdm != null) {
                    try { ownerUuid = wdm.findIslandOwnerAt(entity.getLocation()); } catch(Throwable ignored) {}
                }
                if (wdm != null && ownerUuid != null) {
                    PlayerWorldData pwd = wdm.getPlayerWorld(ownerUuid);
                    if (pwd != null) {
                        Location spawn = pwd.getSpawnLocation();
                        if (spawn != null && spawn.getWorld() != null) {
                            World destWorld = spawn.getWorld();
                            // The spawn is centred on its block and its Y clamped to two blocks
                            // inside the world's height; with limits of -64 and 320, a spawn Y of
                            // 400 becomes 318, while the boss keeps its facing.
                            Location spawnDest = new Location(destWorld,
                                    spawn.getBlockX() + 0.5,
                                    Math.max(destWorld.getMinHeight()+2, Math.min(destWorld.getMaxHeight()-2, spawn.getY())) + 0.0,
                                    spawn.getBlockZ() + 0.5,
                                    entity.getLocation().getYaw(),
                                    entity.getLocation().getPitch());
                            // The target chunk is loaded first so the teleport does not land in an
                            // unloaded area.
                            try { destWorld.getChunkAt(spawnDest).load(true);} catch(Throwable ignored) {}
                            entity.teleport(spawnDest);
                            try { entity.setFallDistance(0f);} catch(Throwable ignored) {}
                            lastPullAt.put(id, now);
                            return;
                        }
                    }
                }
            } catch(Throwable ignored) {}
            // Prefer the recorded boss center if available
            Location base = null;
            try {
                // Metadata holds "world:x:y:z"; an unknown world name falls back to the boss's
                // current world, and a malformed number throws and leaves base unset.
                if (entity.hasMetadata("gi_boss_center")) {
                    String raw = entity.getMetadata("gi_boss_center").get(0).asString();
                    String[] arr = raw.split(":");
                    if (arr.length >= 4) {
                        String wName = arr[0]; int bx = Integer.parseInt(arr[1]); int by = Integer.parseInt(arr[2]); int bz = Integer.parseInt(arr[3]);
                        World wMeta = org.bukkit.Bukkit.getWorld(wName);
                        if (wMeta == null) wMeta = world;
                        base = new Location(wMeta, bx + 0.5, by, bz + 0.5);
                    }
                }
            } catch(Throwable ignored) {}
            // Without a center or a recorded ground point, base stays null and the search uses the
            // boss's own X, Z and Y.
            if (base == null) base = lastGround.get(id);
            Location src = entity.getLocation();
            int minY = world.getMinHeight();
            int maxY = world.getMaxHeight() - 1;

            // 目标落点（用最近地面/中心的XZ，而不是当前XZ），在 ±32 内寻找安全落点
            int tx = base != null ? base.getBlockX() : src.getBlockX();
            int tz = base != null ? base.getBlockZ() : src.getBlockZ();
            // Clamped between minY+10 and maxY-3; with a height range of -64 to 320, maxY is 319,
            // so a base Y of -100 becomes -54 and 400 becomes 316.
            int baseY = Math.max(minY + 10, Math.min(maxY - 3, (base != null ? base.getBlockY() : (int) Math.floor(src.getY()))));

            // First searches the target column 32 blocks up and then 32 down from baseY.
            Integer safeY = findSafeLandingY(world, tx, tz, baseY, 32);
            // Next scans 3x3 and then 5x5 grids around the column with a 24-block range, moving tx
            // and tz to the first column that has a landing spot.
            if (safeY == null) {
                // 尝试在 ±2 格的 XZ 网格上寻找
                outer:
                for (int r = 1; r <= 2; r++) {
                    for (int dx = -r; dx <= r; dx++) {
                        for (int dz = -r; dz <= r; dz++) {
                            Integer yCandidate = findSafeLandingY(world, tx + dx, tz + dz, baseY, 24);
                            if (yCandidate != null) {
                                tx += dx; tz += dz; safeY = yCandidate; break outer;
                            }
                        }
                    }
                }
            }

            // The last fallback places glass in any air cells of a 3x3 square at the clamped
            // height and puts the boss one block above it.
            if (safeY == null) {
                // 兜底：在目标列周围放一批玻璃，再往上一格
                int y = Math.min(Math.max(minY + 10, baseY), maxY - 3);
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (world.getBlockAt(tx + dx, y, tz + dz).getType() == org.bukkit.Material.AIR) {
                            world.getBlockAt(tx + dx, y, tz + dz).setType(org.bukkit.Material.GLASS, false);
                        }
                    }
                }
                // Since baseY is already inside the same limits, y equals baseY here.
                safeY = y + 1;
            }

            // 如果保存了原 World，则优先 teleport 到保存的 world
            World destWorld = (base != null && base.getWorld() != null) ? base.getWorld() : world;
            // Uses X and Z from base when one exists and keeps the boss's yaw and pitch.
            Location dest = new Location(destWorld, tx + 0.5, safeY.intValue() + 0.0, tz + 0.5, entity.getLocation().getYaw(), entity.getLocation().getPitch());
            try { destWorld.getChunkAt(dest).load(true);} catch(Throwable ignored) {}
            entity.teleport(dest);
            try { entity.setFallDistance(0f);} catch(Throwable ignored) {}
            lastPullAt.put(id, now);
        } catch (Throwable t) {
            LogManager.warning(Lang.f("log-void-pull-failed", java.util.Map.of("error", String.valueOf(t.getMessage()))));
        }
    }

    /**
     * Returns the first feet height in the column that passes isSafeColumn, or null. The upward
     * pass is tried before the downward one. With baseY 60 and range 32, it checks 60 to 92 and
     * then 60 down to 28, each capped at two blocks inside the world's limits.
     */
    private Integer findSafeLandingY(World world, int x, int z, int baseY, int range) {
        int minY = world.getMinHeight();
        int maxY = world.getMaxHeight() - 1;
        // 向上找一定范围
        for (int y = Math.min(maxY - 2, baseY); y <= Math.min(maxY - 2, baseY + range); y++) {
            // An upward hit is returned before lower candidates are ever looked at.
            if (isSafeColumn(world, x, y, z)) return y;
        }
        // 向下找一定范围
        for (int y = Math.max(minY + 2, baseY); y >= Math.max(minY + 2, baseY - range); y--) {
            // Reached only when nothing above baseY within range qualified.
            if (isSafeColumn(world, x, y, z)) return y;
        }
        return null;
    }

    /**
     * A spot is safe when the block below is solid and the feet block and the two blocks above it
     * are neither solid nor water nor lava, so three clear blocks are required.
     */
    private boolean isSafeColumn(World world, int x, int y, int z) {
        // y为脚部位置；y-1为下方地面
        Material below = world.getBlockAt(x, y - 1, z).getType();
        Material feet = world.getBlockAt(x, y, z).getType();
        Material head = world.getBlockAt(x, y + 1, z).getType();
        Material upper = world.getBlockAt(x, y + 2, z).getType();
        boolean belowSolid = below.isSolid();
        boolean feetFree = (!feet.isSolid()) && feet != Material.WATER && feet != Material.LAVA;
        boolean headFree = (!head.isSolid()) && head != Material.WATER && head != Material.LAVA;
        boolean upperFree = (!upper.isSolid()) && upper != Material.WATER && upper != Material.LAVA;
        return belowSolid && feetFree && headFree && upperFree;
    }
}
