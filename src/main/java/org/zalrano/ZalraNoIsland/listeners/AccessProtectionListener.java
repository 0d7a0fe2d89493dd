/*
 * Enforces per-island rules for each player as they move, teleport, open containers, fight, build
 * and use buckets. Each handler resolves the island owner at the relevant location through
 * WorldDataManager, then checks that island's settings and whether the player is the owner or a
 * member (via DatabaseManager) before cancelling the event. Movement and teleports go through one
 * shared routine that tracks the last island each player stood on. When that island changes, it
 * shows a welcome message, turns visitors away from locked islands and grants or removes the
 * island's potion and max-health effects. Per-player state lives in three maps keyed by player
 * UUID, and these maps are only touched from event handlers.
 */
package org.zalrano.ZalraNoIsland.listeners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.EffectsConfig;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.database.DatabaseManager;
import org.zalrano.ZalraNoIsland.nms.NmsBridge;
import org.zalrano.ZalraNoIsland.world.WorldDataManager;

public class AccessProtectionListener implements Listener {

    private final ZalraNoIsland plugin;
    /**
     * Last island owner recorded for each player, with null meaning outside any island; comparing
     * against it decides whether a welcome or lock check is due.
     */
    private final Map<UUID, UUID> lastOwnerSeen = new HashMap<>();
    /**
     * Time of the last announce pass per player, in System.currentTimeMillis() milliseconds,
     * checked against ANNOUNCE_COOLDOWN_MS.
     */
    private final Map<UUID, Long> lastAnnounceAt = new HashMap<>();
    private static final long ANNOUNCE_COOLDOWN_MS = 2000L;
    /**
     * Time of the last effect apply or clear per player. Applying and clearing share this one
     * timestamp, so either action rate-limits the other for APPLY_COOLDOWN_MS unless the island
     * owner changed.
     */
    private final Map<UUID, Long> lastEffectApplyAt = new HashMap<>();
    private static final long APPLY_COOLDOWN_MS = 2000L;

    public AccessProtectionListener(ZalraNoIsland plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location to = event.getTo();
        if (to == null) return;
        Location from = event.getFrom();
        if (from == null) return;

        // Only a change of block or world triggers a check, so turning the head or moving within
        // one block does no island lookup.
        if (from.getWorld() == to.getWorld()
                && from.getBlockX() == to.getBlockX()
                && from.getBlockY() == to.getBlockY()
                && from.getBlockZ() == to.getBlockZ()) {
            return;
        }
        announceIfEnteringIsland(event.getPlayer(), to);
    }

    @EventHandler(ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        Location to = event.getTo();
        if (to == null) return;
        // A locked island sends the player away from inside this event, so this teleport must not go on.
        if (announceIfEnteringIsland(event.getPlayer(), to)) event.setCancelled(true);
    }

    /**
     * Returns true only when the player was sent off a locked island by a teleport made here.
     * onMove ignores the result, while onTeleport cancels the event with it.
     */
    private boolean announceIfEnteringIsland(Player player, Location to) {
        WorldDataManager wdm = plugin.getPluginRegister().getWorldDataManager();
        UUID owner = wdm.findIslandOwnerAt(to);
        UUID pid = player.getUniqueId();
        UUID prevOwner = lastOwnerSeen.get(pid);
        // True when the previous and current owner differ, treating null as "no island". For
        // example, null to A gives true, A to A gives false, A to null gives true and null to null
        // gives false.
        boolean ownerChanged = (prevOwner != null || owner != null)
                && (prevOwner == null ? owner != null : !prevOwner.equals(owner));

        // Within the cooldown window, remember the current owner
        Long lastAt = lastAnnounceAt.get(pid);
        long now = System.currentTimeMillis();
        if (lastAt != null && (now - lastAt) < ANNOUNCE_COOLDOWN_MS) {
            lastOwnerSeen.put(pid, owner);
        }

        // Outside any island, ownerChanged is not passed on, so clearing is always subject to the
        // 2-second effect cooldown.
        if (owner == null) {
            // 离开岛屿时移除效果（仅清理我们管理的等级效果）
            maybeClearPotionEffects(player, now, false);
            lastOwnerSeen.put(pid, null);
            return false;
        }
        DatabaseManager db = plugin.getDatabaseManager();
        boolean isOwner = owner.equals(player.getUniqueId());
        // 查询当前玩家是否是此岛成员
        UUID belongCheck = db.getIslandOwnerUuidForMember(pid);
        // A player counts as a member when the island they belong to as a member is this owner's
        // island; the owner check above is separate.
        boolean isMember = owner.equals(belongCheck);
        String ownerName;
        // Falls back to the UUID text when the name lookup throws or returns null.
        try { ownerName = plugin.getServer().getOfflinePlayer(owner).getName(); } catch (Throwable t) { ownerName = owner.toString(); }
        if (ownerName == null) ownerName = owner.toString();
        List<UUID> members = db.listIslandMemberUuids(owner);
        List<String> names = new ArrayList<>();
        for (UUID m : members) {
            try {
                String n = plugin.getServer().getOfflinePlayer(m).getName();
                if (n != null && !n.isEmpty()) names.add(n);
            } catch (Throwable ignored) {}
        }
        // Members whose name cannot be resolved are left out; an empty list shows as "-".
        String memberJoined = names.isEmpty() ? "-" : String.join(", ", names);
        // 岛屿锁定：游客/非成员将被传送
        if (ownerChanged && !isOwner && !isMember) {
            // 易主时才展示欢迎信息
            DatabaseManager.IslandSettings settings = db.getIslandSettings(owner);
            boolean adminBypass = false; try { adminBypass = plugin.getPluginRegister().getAdminBypassManager().isBypassing(player.getUniqueId()); } catch (Throwable ignored) {}
            // The lock applies only on the move that changes owner, and only to non-owners,
            // non-members, players without the lock-bypass permission and players not in admin
            // bypass.
            if (settings.islandLocked && !player.hasPermission("guyueisland.bypass.lock") && !adminBypass) {
                // 优先传送到自己的出生岛，其次传送到主世界
                UUID self = player.getUniqueId();
                // The player's "own" island is the one they own, otherwise the one they are a
                // member of; it is null if they have neither.
                UUID selfOwner = db.hasPlayerIsland(self) ? self : db.getIslandOwnerUuidForMember(self);
                if (selfOwner != null) {
                    org.zalrano.ZalraNoIsland.database.PlayerIslandData selfData = db.getPlayerIsland(selfOwner);
                    if (selfData != null) {
                        org.bukkit.World w = org.bukkit.Bukkit.getWorld(selfData.getWorldName());
                        if (w != null) {
                            // Centers the player on the spawn block, lifts Y to at least 64 and
                            // keeps their current facing. For example, spawn (10, 40, -5) gives
                            // (10.5, 64, -4.5).
                            org.bukkit.Location loc = new org.bukkit.Location(w, selfData.getSpawnX() + 0.5, Math.max(64, selfData.getSpawnY()), selfData.getSpawnZ() + 0.5, player.getLocation().getYaw(), player.getLocation().getPitch());
                            try { player.teleport(loc); } catch (Throwable ignored) {}
                            player.sendMessage(Lang.t("island-locked-message"));
                            // Records the player's own island as last seen, so arriving there does
                            // not count as a fresh owner change.
                            lastOwnerSeen.put(pid, selfOwner);
                            lastAnnounceAt.put(pid, now);
                            return true;
                        }
                    }
                }
                // Second choice is the default world's spawn. If both destinations fail, control
                // falls through and the visitor only gets the welcome tip.
                try {
                    World spawnWorld = plugin.getPluginRegister().getWorldManager().getDefaultWorld();
                    if (spawnWorld != null) {
                        player.teleport(spawnWorld.getSpawnLocation());
                        player.sendMessage(Lang.t("island-locked-message"));
                        lastOwnerSeen.put(pid, null);
                        lastAnnounceAt.put(pid, now);
                        return true;
                    }
                } catch (Throwable ignored) {}
                // 失败则退化为显示欢迎信息
            }
            // 显示欢迎提示
            player.sendMessage(Lang.f("visit-tip", Map.of(
                    "owner", ownerName,
                    "members", memberJoined
            )));
        }
        // 所有者 / 成员应用设定的药水效果, 其它人清理
        if (!(isOwner || isMember)) {
            // Visitors lose the managed effects. ownerChanged lets the clear skip the cooldown
            // right after crossing onto a new island.
            maybeClearPotionEffects(player, now, ownerChanged);
        } else {
            maybeApplyIslandEffects(player, owner, now, ownerChanged);
        }
        // Reached on every non-teleporting path with an owner, so the next call compares against
        // this island.
        lastOwnerSeen.put(pid, owner);
        lastAnnounceAt.put(pid, now);
        return false;
    }

    private void maybeApplyIslandEffects(Player player, UUID ownerUuid, long now, boolean ownerChanged) {
        Long last = lastEffectApplyAt.get(player.getUniqueId());
        // Skipped when the last apply or clear was less than 2000 ms ago, unless the player just
        // crossed to a different island.
        if (!ownerChanged && last != null && (now - last) < APPLY_COOLDOWN_MS) return;
        applyIslandEffects(player, ownerUuid);
        lastEffectApplyAt.put(player.getUniqueId(), now);
    }

    private void maybeClearPotionEffects(Player player, long now, boolean ownerChanged) {
        Long last = lastEffectApplyAt.get(player.getUniqueId());
        if (!ownerChanged && last != null && (now - last) < APPLY_COOLDOWN_MS) return;
        clearPotionEffects(player);
        lastEffectApplyAt.put(player.getUniqueId(), now);
    }

    /**
     * Reads persistent levels and active temporary levels for the owner, then sets max health and
     * up to four potion effects. Any exception is swallowed, so a failed database or NMS call
     * leaves the player unchanged.
     */
    private void applyIslandEffects(Player player, UUID ownerUuid) {
        try {
            DatabaseManager db = plugin.getDatabaseManager();
            DatabaseManager.IslandEffects eff = db.getIslandEffects(ownerUuid);
            EffectsConfig cfg = plugin.getPluginRegister().getEffectsConfig();
            // 生命等级 -> maxHealth（默认 20.0）
            double base = 20.0;
            int healthLevel = eff.healthLevel;
            double add = cfg.getHealthHeartsPerLevel() * healthLevel;
            // Max health is 20 plus the configured per-level amount times the level, with a floor
            // of 1. For example, an amount of 2.0 and level 3 give 26.0.
            double target = Math.max(1.0, base + add);
            // Use NMS bridge to set max health
            NmsBridge nms = plugin.getPluginRegister().getNms();
            // Max health is changed only when an NMS bridge exists; the potion effects below are
            // still applied without one.
            if (nms != null) nms.setMaxHealth(player, target);
            // 取 持久与临时最高 等级
            int speedLevel = Math.max(eff.speedLevel, db.getActiveTempEffectLevel(ownerUuid, "speed"));
            int hasteLevel = Math.max(eff.hasteLevel, db.getActiveTempEffectLevel(ownerUuid, "haste"));
            int strengthLevel = Math.max(eff.strengthLevel, db.getActiveTempEffectLevel(ownerUuid, "strength"));
            // 强制限制强度最高为2
            strengthLevel = Math.min(strengthLevel, 2);
            int jumpLevel = Math.max(eff.jumpLevel, db.getActiveTempEffectLevel(ownerUuid, "jump"));

            // Each effect uses the higher of the persistent and temporary level; a level of 0 adds
            // nothing.
            applyPotionIfBetter(player, PotionEffectType.SPEED, speedLevel);
            applyPotionIfBetter(player, PotionEffectType.FAST_DIGGING, hasteLevel);
            applyPotionIfBetter(player, PotionEffectType.INCREASE_DAMAGE, strengthLevel);
            applyPotionIfBetter(player, PotionEffectType.JUMP, jumpLevel);
        } catch (Throwable ignored) {}
    }

    /**
     * Removes these four types whatever their source, including effects from potions the player
     * drank, and sets max health back to the base 20.
     */
    private void clearPotionEffects(Player player) {
        try {
            NmsBridge nms = plugin.getPluginRegister().getNms();
            if (nms != null) nms.setMaxHealth(player, 20.0);
            player.removePotionEffect(PotionEffectType.SPEED);
            player.removePotionEffect(PotionEffectType.FAST_DIGGING);
            player.removePotionEffect(PotionEffectType.INCREASE_DAMAGE);
            player.removePotionEffect(PotionEffectType.JUMP);
        } catch (Throwable ignored) {}
    }

    private void applyPotionIfBetter(Player player, PotionEffectType type, int desiredLevel) {
        if (desiredLevel <= 0) return; // 不使用
        // Converts a 1-based level to Bukkit's 0-based amplifier, so level 2 becomes amplifier 1
        // (effect II).
        int amplifier = Math.max(0, desiredLevel - 1); // Potion amplifier from 0
        PotionEffect current = player.getPotionEffect(type);
        // Refreshes only when the current effect is weaker or has 60 ticks or fewer left. A
        // 100-tick effect can therefore be renewed once 40 ticks have passed.
        if (current != null && current.getAmplifier() >= amplifier && current.getDuration() > 60) {
            // 已有同级或更高且剩余时间长，不刷新避免闪烁
            return;
        }
        // 应用: 无粒子、不显示图标，持续 100 tick 并定期刷新
        player.addPotionEffect(new PotionEffect(type, 100, amplifier, true, false, false), true);
    }

    // Block opening chest/barrel/shulker and other inventories on islands for visitors based on settings
    @EventHandler(ignoreCancelled = true)
    public void onOpenContainer(PlayerInteractEvent event) {
        // Only right-clicks on blocks whose state holds an inventory (chests, barrels, furnaces
        // and the like) are checked.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block block = event.getClickedBlock();
        if (block == null) return;
        if (!(block.getState() instanceof InventoryHolder)) return;
        Player player = event.getPlayer();
        WorldDataManager wdm = plugin.getPluginRegister().getWorldDataManager();
        java.util.UUID owner = wdm.findIslandOwnerAt(block.getLocation());
        if (owner == null) return; // not on island
        DatabaseManager db = plugin.getDatabaseManager();
        DatabaseManager.IslandSettings settings = db.getIslandSettings(owner);
        // Island setting and bypass permission are checked before ownership, so an open island
        // needs no membership lookup.
        if (settings.visitorContainerAllowed || player.hasPermission("guyueisland.bypass.container")) return; // allowed
        // Determine membership / owner status
        if (owner.equals(player.getUniqueId())) return; // owner
        java.util.UUID belong = db.getIslandOwnerUuidForMember(player.getUniqueId());
        if (owner.equals(belong)) return; // member
        event.setCancelled(true);
        player.sendMessage(Lang.t("visitor-container-blocked"));
    }

    @EventHandler(ignoreCancelled = true)
    public void onPvp(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        Player victim = (Player) event.getEntity();
        // A hit counts as PvP when it comes from a player directly or from a projectile that
        // player shot; other damage sources pass through.
        Player damager = null;
        if (event.getDamager() instanceof Player) damager = (Player) event.getDamager();
        else if (event.getDamager() instanceof Projectile) {
            ProjectileSource shooter = ((Projectile) event.getDamager()).getShooter();
            if (shooter instanceof Player) damager = (Player) shooter;
        }
        if (damager == null) return; // PvE or other

        WorldDataManager wdm = plugin.getPluginRegister().getWorldDataManager();
        // The island is taken from the victim's position, not the attacker's.
        java.util.UUID owner = wdm.findIslandOwnerAt(victim.getLocation());
        if (owner == null) return; // not within island

        DatabaseManager db = plugin.getDatabaseManager();
        DatabaseManager.IslandSettings settings = db.getIslandSettings(owner);

        // If global PvP allowed on this island, skip
        if (settings.visitorPvpAllowed || damager.hasPermission("guyueisland.bypass.pvp")) return; // PvP enabled for all

        // If both players are members of this island (including owner), allow regardless of setting
        boolean victimIn = owner.equals(victim.getUniqueId()) || owner.equals(db.getIslandOwnerUuidForMember(victim.getUniqueId()));
        boolean damagerIn = owner.equals(damager.getUniqueId()) || owner.equals(db.getIslandOwnerUuidForMember(damager.getUniqueId()));
        // Combat is allowed only when both players belong to this island. A member hitting a
        // visitor is blocked the same as the reverse.
        if (victimIn && damagerIn) return; // both island residents

        // Only the attacker is told the hit was blocked.
        event.setCancelled(true);
        damager.sendMessage(Lang.t("visitor-pvp-blocked"));
    }

    // ---- Build / Break protections for visitors ----
    @EventHandler(ignoreCancelled = true)
    public void onBlockModify(org.bukkit.event.block.BlockPlaceEvent event) {
        // 受保护世界中仅管理员可放置
        try {
            org.zalrano.ZalraNoIsland.register.PluginRegister pr = plugin.getPluginRegister();
            if (pr != null && pr.getWorldProtectManager() != null) {
                String w = event.getBlockPlaced()!=null && event.getBlockPlaced().getWorld()!=null ? event.getBlockPlaced().getWorld().getName():null;
                // In protected worlds only operators may place blocks. This check returns before
                // the island check, and an exception here is swallowed so the island check still
                // runs.
                if (w != null && pr.getWorldProtectManager().isProtected(w) && !event.getPlayer().isOp()) { event.setCancelled(true); return; }
            }
        } catch (Throwable ignored) {}
        // Placement on an island then goes through the same visitor rules as breaking and bucket
        // use.
        handleBuildBreak(event.getPlayer(), event.getBlockPlaced().getLocation(), event);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        try {
            org.zalrano.ZalraNoIsland.register.PluginRegister pr = plugin.getPluginRegister();
            if (pr != null && pr.getWorldProtectManager() != null) {
                String w = event.getBlock()!=null && event.getBlock().getWorld()!=null ? event.getBlock().getWorld().getName():null;
                // Mirrors the placement rule: non-operators cannot break blocks in a protected
                // world.
                if (w != null && pr.getWorldProtectManager().isProtected(w) && !event.getPlayer().isOp()) { event.setCancelled(true); return; }
            }
        } catch (Throwable ignored) {}
        handleBuildBreak(event.getPlayer(), event.getBlock().getLocation(), event);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBucketPlace(org.bukkit.event.player.PlayerBucketEmptyEvent event) {
        // Bucket emptying and filling skip the protected-world check and use only the island
        // rules.
        handleBuildBreak(event.getPlayer(), event.getBlock().getLocation(), event);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBucketPickup(org.bukkit.event.player.PlayerBucketFillEvent event) {
        handleBuildBreak(event.getPlayer(), event.getBlock().getLocation(), event);
    }

    /**
     * Cancels the event for visitors when the island forbids visitor building. It checks the
     * setting or bypass permission first, then owner, then member, and sends one message per
     * cancelled action.
     */
    private void handleBuildBreak(Player player, org.bukkit.Location location, org.bukkit.event.Cancellable evt) {
        WorldDataManager wdm = plugin.getPluginRegister().getWorldDataManager();
        java.util.UUID owner = wdm.findIslandOwnerAt(location);
        if (owner == null) return; // outside island
        DatabaseManager db = plugin.getDatabaseManager();
        DatabaseManager.IslandSettings settings = db.getIslandSettings(owner);
        // The single visitorBlockAllowed setting and bypass.block permission cover placing,
        // breaking and both bucket actions.
        if (settings.visitorBlockAllowed || player.hasPermission("guyueisland.bypass.block")) return; // allowed
        if (owner.equals(player.getUniqueId())) return; // owner
        java.util.UUID belong = db.getIslandOwnerUuidForMember(player.getUniqueId());
        if (owner.equals(belong)) return; // member
        evt.setCancelled(true);
        player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.t("visitor-block-blocked"));
    }
}
