/*
 * Confines island spirit withers, recognised by the spirit manager and tied to an owner through
 * their tags, to fighting monsters and players outside the owner's island. Targeting, skull
 * launches and damage are each filtered against the owner's HOLD mode, the island's owner and
 * members, and whether the victim is a Monster. Kills by a spirit lose their wither roses, and its
 * explosions and block changes leave blocks intact. When a friendly hit is cancelled, its time is
 * stored in a shared map, and onPotionEffect reads that map to block the wither effect that
 * follows.
 */
package org.zalrano.ZalraNoIsland.listeners;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Wither;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.database.DatabaseManager;
import org.zalrano.ZalraNoIsland.spirit.IslandSpiritManager;
import org.zalrano.ZalraNoIsland.spirit.SpiritDataStore;
import org.zalrano.ZalraNoIsland.world.PlayerWorldData;
import org.zalrano.ZalraNoIsland.world.WorldDataManager;

public class SpiritListener implements Listener {

    private final ZalraNoIsland plugin;
    private final IslandSpiritManager spiritManager;
    // track recent times when a player took wither damage from island spirit
    private final Map<UUID, Long> recentFriendlyWitherHit = new ConcurrentHashMap<>();

    public SpiritListener(ZalraNoIsland plugin, IslandSpiritManager spiritManager) {
        this.plugin = plugin;
        this.spiritManager = spiritManager;
    }

    @EventHandler(ignoreCancelled = true)
    public void onSpiritTarget(EntityTargetLivingEntityEvent event) {
        Entity src = event.getEntity();
        if (!(src instanceof Wither)) return;
        if (!spiritManager.isSpirit(src)) return;
        UUID ownerId = spiritManager.getOwnerIdFromTags(src);
        if (ownerId == null) return;

        LivingEntity target = event.getTarget();
        if (target == null) return;
        // Owner-configured HOLD mode: cancel all targeting
        try {
            var store = spiritManager.getStore();
            var mode = store.getMode(ownerId);
            if (mode == SpiritDataStore.Mode.HOLD) {
                // Clearing the target as well as cancelling keeps the wither from holding on to
                // whatever it was already tracking.
                try { ((Wither) src).setTarget(null); } catch (Throwable ignored) {}
                event.setCancelled(true);
                return;
            }
        } catch (Throwable ignored) {}
    // Outcome: allied players are refused, other players and any Monster are allowed, and every
    // other living entity is refused.
    if (target instanceof Player) {
            Player p = (Player) target;
            // never target the island owner or its members
            DatabaseManager db = plugin.getPluginRegister().getWorldDataManager().getDatabaseManager();
            // The owner is compared directly with ownerId on the next line, so this lookup only
            // has to recognise members.
            UUID belongOwner = db.getIslandOwnerUuidForMember(p.getUniqueId());
            boolean isOwner = p.getUniqueId().equals(ownerId);
            boolean isMember = belongOwner != null && belongOwner.equals(ownerId);
            if (isOwner || isMember) {
                try { ((Wither) src).setTarget(null); } catch (Throwable ignored) {}
                event.setCancelled(true);
                return;
            }
        } else if (!(target instanceof Monster)) {
            // Not allowed to attack non-monster entities (except players as above)
            try { ((Wither) src).setTarget(null); } catch (Throwable ignored) {}
            event.setCancelled(true);
            return;
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onSpiritDeath(EntityDeathEvent event) {
        Entity e = event.getEntity();
        if (!(e instanceof Wither)) return;
        if (!spiritManager.isSpirit(e)) return;
        UUID owner = spiritManager.getOwnerIdFromTags(e);
        if (owner != null) {
            // The dead entity's own id is passed along with the owner, letting the manager tell
            // which of the owner's spirits died.
            spiritManager.onSpiritDeath(owner, e.getUniqueId());
        }
    }

    // 当岛屿灵击杀任意实体时，防止掉落凋零玫瑰
    @EventHandler(ignoreCancelled = true)
    public void onAnyEntityDeath(EntityDeathEvent event) {
        try {
            Entity victim = event.getEntity();
            // 跳过凋零本体，仅处理它击杀的其它实体
            if (victim instanceof Wither) return;
            // 判断击杀来源是否为岛屿灵凋零
            EntityDamageEvent last = victim.getLastDamageCause();
            if (!(last instanceof EntityDamageByEntityEvent)) return;
            // A wither can kill by direct contact or by a skull, so the skull's shooter is checked
            // as well as the damager itself.
            Entity damager = ((EntityDamageByEntityEvent) last).getDamager();
            Wither w = null;
            if (damager instanceof Wither) {
                w = (Wither) damager;
            } else if (damager instanceof Projectile) {
                ProjectileSource shooter = ((Projectile) damager).getShooter();
                if (shooter instanceof Wither) w = (Wither) shooter;
            }
            if (w == null) return;
            // 仅当该凋零是本插件岛屿灵时生效，避免影响其他凋零
            if (!spiritManager.isSpirit(w)) return;

            // 1) 移除死亡位置上的凋零玫瑰方块（如果有）
            Location loc = victim.getLocation();
            // 下一个tick执行，此时凋零玫瑰方块已放置
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                try {
                    Block b = loc.getBlock();
                    if (b != null && b.getType() == Material.WITHER_ROSE) {
                        // The false flag sets air without a physics update, so neighbouring blocks
                        // are not disturbed by the removal.
                        b.setType(Material.AIR, false);
                    }
                } catch (Throwable ignoreBlock) {}
            });

            // 2) 移除掉落物中的凋零玫瑰
            try {
                event.getDrops().removeIf(it -> it != null && it.getType() == Material.WITHER_ROSE);
            } catch (Throwable ignoreDrops) {}
        } catch (Throwable ignore) {}
    }

    @EventHandler(ignoreCancelled = true)
    public void onSpiritExplode(EntityExplodeEvent event) {
        Entity entity = event.getEntity();
        // A skull explodes as its own entity, so the spirit is the one that shot it.
        if (entity instanceof Projectile && ((Projectile) entity).getShooter() instanceof Wither) entity = (Wither) ((Projectile) entity).getShooter();
        if (!(entity instanceof Wither)) return;
        if (!spiritManager.isSpirit(entity)) return;
        try {
            // Emptying the block list keeps the blast and its entity damage but breaks nothing.
            Iterator<Block> it = event.blockList().iterator();
            while (it.hasNext()) {
                it.next();
                it.remove(); // 不破坏方块，只伤害实体
            }
        } catch (Throwable ignored) {}
    }

    @EventHandler(ignoreCancelled = true)
    public void onWitherSkullLaunch(ProjectileLaunchEvent event) {
        // 只处理岛屿灵发射的头颅；外部凋零不受影响
        ProjectileSource src = event.getEntity().getShooter();
        if (!(src instanceof Wither)) return;
        Wither w = (Wither) src;
        if (!spiritManager.isSpirit(w)) return;

    // Skulls from spirit withers without an owner tag are left alone, as are those whose owner has
    // no island data (see below).
    UUID ownerId = spiritManager.getOwnerIdFromTags(w);
        if (ownerId == null) return;

        // HOLD via owner preference: 取消发射
        try {
            var store = spiritManager.getStore();
            var mode = store.getMode(ownerId);
            if (mode == SpiritDataStore.Mode.HOLD) {
                event.setCancelled(true);
                return;
            }
        } catch (Throwable ignored) {}

        // 确定岛屿中心与半径
        WorldDataManager wdm = plugin.getPluginRegister().getWorldDataManager();
        PlayerWorldData pwd = (wdm != null ? wdm.getPlayerWorld(ownerId) : null);
        if (pwd == null) return; // 无法判定岛屿范围

        // The center is built in the skull's own world, so distance() compares two locations in
        // one world and does not throw.
        Location center = new Location(event.getEntity().getWorld(), pwd.getIslandX(), pwd.getIslandY(), pwd.getIslandZ());
        int radius = pwd.getIslandRadius();
        // Two blocks of slack past the radius: with radius 50, a skull launched 52 blocks from the
        // center is allowed and one at 53 is cancelled.
        if (event.getEntity().getLocation().distance(center) > (radius + 2)) {
            event.setCancelled(true);
            return;
        }

        // 无目标或目标为非怪物实体时取消；目标为岛屿主人或成员时取消
        try {
            LivingEntity tgt = w.getTarget();
            if (tgt == null) {
                event.setCancelled(true);
                return;
            }
            if (tgt instanceof Player) {
                // 取消攻击岛屿主人及成员；允许攻击其他玩家
                DatabaseManager db = plugin.getPluginRegister().getWorldDataManager().getDatabaseManager();
                UUID belongOwner = db.getIslandOwnerUuidForMember(((Player) tgt).getUniqueId());
                boolean isOwner = ((Player) tgt).getUniqueId().equals(ownerId);
                boolean isMember = belongOwner != null && belongOwner.equals(ownerId);
                if (isOwner || isMember) {
                    event.setCancelled(true);
                    return;
                }
            } else if (!(tgt instanceof Monster)) {
                event.setCancelled(true);
                return;
            }
        } catch (Throwable ignored) {}
    }

    @EventHandler(ignoreCancelled = true)
    public void onSpiritDamage(EntityDamageByEntityEvent event) {
        // 拦截岛屿灵本体或其投射物造成的伤害，以及对岛屿灵造成的伤害
        Entity damager = event.getDamager();
        // 近战：凋零本体
        if (damager instanceof Wither && spiritManager.isSpirit(damager)) {
            Entity victim = event.getEntity();
            UUID ownerId = spiritManager.getOwnerIdFromTags(damager);
            if (ownerId == null) return;
            if (victim instanceof Player) {
                Player target = (Player) victim;
                DatabaseManager db = plugin.getPluginRegister().getWorldDataManager().getDatabaseManager();
                UUID belongOwner = db.getIslandOwnerUuidForMember(target.getUniqueId());
                boolean isOwner = target.getUniqueId().equals(ownerId);
                boolean isMember = belongOwner != null && belongOwner.equals(ownerId);
                if (isOwner || isMember) {
                    event.setCancelled(true);
                    // 记录一次被队友/主人近战取消的时间，便于随后时段内取消凋零药水效果
                    recentFriendlyWitherHit.put(target.getUniqueId(), System.currentTimeMillis());
                }
            } else if (victim instanceof LivingEntity) {
                // 仅允许攻击怪物（Monster）
                if (!(victim instanceof Monster)) {
                    event.setCancelled(true);
                }
            }
        }
        // 远程：凋零头颅
        if (damager instanceof Projectile) {
            ProjectileSource src = ((Projectile) damager).getShooter();
            if (src instanceof Wither && spiritManager.isSpirit((Wither) src)) {
                Entity victim = event.getEntity();
                UUID ownerId = spiritManager.getOwnerIdFromTags((Wither) src);
                if (ownerId != null && victim instanceof Player) {
                    Player target = (Player) victim;
                    DatabaseManager db = plugin.getPluginRegister().getWorldDataManager().getDatabaseManager();
                    UUID belongOwner = db.getIslandOwnerUuidForMember(target.getUniqueId());
                    boolean isOwner = target.getUniqueId().equals(ownerId);
                    boolean isMember = belongOwner != null && belongOwner.equals(ownerId);
                    if (isOwner || isMember) {
                        event.setCancelled(true);
                        recentFriendlyWitherHit.put(target.getUniqueId(), System.currentTimeMillis());
                    }
                } else if (victim instanceof LivingEntity) {
                    // Reached when the owner tag is missing or the victim is not a player. With no
                    // owner, a player victim is excluded by this test, so such a skull can still
                    // hurt any player.
                    if (!(victim instanceof Monster) && !(victim instanceof Player)) {
                        event.setCancelled(true);
                    }
                }
            }
        }
        // 岛屿主人及成员无法伤害岛屿灵（近战或投射物）；其他玩家可以
        if (event.getEntity() instanceof Wither && spiritManager.isSpirit(event.getEntity())) {
            UUID ownerId = spiritManager.getOwnerIdFromTags(event.getEntity());
            if (ownerId != null) {
                Entity atk = event.getDamager();
                if (atk instanceof Player) {
                    Player p = (Player) atk;
                        DatabaseManager db = plugin.getPluginRegister().getWorldDataManager().getDatabaseManager();
                        UUID belongOwner = db.getIslandOwnerUuidForMember(p.getUniqueId());
                        boolean isOwner = p.getUniqueId().equals(ownerId);
                        boolean isMember = belongOwner != null && belongOwner.equals(ownerId);
                        if (isOwner || isMember) {
                            event.setCancelled(true);
                            return;
                        }
                }
                if (atk instanceof Projectile) {
                    ProjectileSource src = ((Projectile) atk).getShooter();
                    if (src instanceof Player) {
                        Player p = (Player) src;
                        DatabaseManager db = plugin.getPluginRegister().getWorldDataManager().getDatabaseManager();
                        UUID belongOwner = db.getIslandOwnerUuidForMember(p.getUniqueId());
                        boolean isOwner = p.getUniqueId().equals(ownerId);
                        boolean isMember = belongOwner != null && belongOwner.equals(ownerId);
                        if (isOwner || isMember) {
                            event.setCancelled(true);
                        }
                    }
                }
            }
        }
    }

    // 避免岛屿灵凋零异常造成玩家凋零效果：若近因触发（近战或被凋零弹攻击），拦截随后的凋零药水
    @EventHandler(ignoreCancelled = true)
    public void onPotionEffect(EntityPotionEffectEvent event) {
        try {
            if (!(event.getEntity() instanceof Player)) return;
            // Any action other than REMOVED proceeds, so both newly added and changed effects are
            // screened.
            if (event.getAction() == EntityPotionEffectEvent.Action.REMOVED) return;
            PotionEffect newEff = event.getNewEffect();
            if (newEff == null) return;
            if (!PotionEffectType.WITHER.equals(newEff.getType())) return;
            Player p = (Player) event.getEntity();
            Long ts = recentFriendlyWitherHit.get(p.getUniqueId());
            if (ts == null) return;
            // 仅在2秒内保护
            if (System.currentTimeMillis() - ts <= 2000L) {
                event.setCancelled(true);
                // 清理可能已施加的凋零
                try { p.removePotionEffect(PotionEffectType.WITHER); } catch (Throwable ignored) {}
                // Removing the entry makes each cancelled hit block at most one wither effect.
                recentFriendlyWitherHit.remove(p.getUniqueId());
            }
        } catch (Throwable ignored) {}
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        // 仅针对岛屿灵凋零：禁止其通过战斗/发射改变方块
        if (!(event.getEntity() instanceof Wither)) return;
        if (!spiritManager.isSpirit(event.getEntity())) return;
        // 直接取消方块变更，避免玫瑰等任何形式的落点
        event.setCancelled(true);
    }
}
