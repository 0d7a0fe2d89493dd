/*
 * Applies island upgrade effects to players standing on an island they own or belong to, and
 * strips them elsewhere. The constructor starts two repeating main-thread tasks at once. One runs
 * run() every 100 ticks: it recomputes max health, potion effects and temporary flight for each
 * player, then sends chat warnings about flight running out. The other runs every 20 ticks and
 * shows remaining flight time on the action bar, plus a title near the end. Both tasks read the
 * same database time-limited "fly" record, and both per-player maps are shared between them.
 * cancel() stops both tasks.
 */
package org.zalrano.ZalraNoIsland.listeners;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.EffectsConfig;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.database.DatabaseManager;
import org.zalrano.ZalraNoIsland.nms.CompatActionBar;
import org.zalrano.ZalraNoIsland.nms.NmsBridge;
import org.zalrano.ZalraNoIsland.register.PluginRegister;
import org.zalrano.ZalraNoIsland.world.WorldDataManager;

/**
 * 周期性应用岛屿状态效果：每 5 秒刷新一次；动作栏信息每 1 秒刷新一次。
 */
public class EffectRefresher implements Runnable {
    private final ZalraNoIsland plugin;
    private final BukkitTask task;
    private final BukkitTask actionTask;

    public EffectRefresher(ZalraNoIsland plugin) {
        this.plugin = plugin;
        // 效果：5秒
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, this, 100L, 100L);
        // 动作栏：1秒（延迟40 tick后开始）
        this.actionTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            try { updateFlyActionBars(); } catch (Throwable ignored) {}
        }, 40L, 20L);
    }

    /**
     * Each cancel is wrapped separately, so a failure on the first task still lets the second one
     * be cancelled.
     */
    public void cancel() { try { task.cancel(); } catch (Throwable ignored) {} try { actionTask.cancel(); } catch (Throwable ignored) {} }

    @Override
    public void run() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // A per-player catch keeps one failing player from stopping the loop for everyone
            // else.
            try { refreshForPlayer(player); } catch (Throwable ignored) {}
        }
        // 飞行临期/过期提示
        try { checkFlyExpireNotifications(); } catch (Throwable ignored) {}
    }

    private void refreshForPlayer(Player player) {
        PluginRegister reg = plugin.getPluginRegister();
        // If the register, world data or database is not ready, the method returns before touching
        // the player, so the current effects stay as they are until a later run.
        if (reg == null || reg.getWorldDataManager() == null) return;
        WorldDataManager wdm = reg.getWorldDataManager();
        UUID ownerAt = wdm.findIslandOwnerAt(player.getLocation());
        DatabaseManager db = plugin.getDatabaseManager();
        if (db == null) return;

        // Standing outside any island, or on an island where the player is neither owner nor
        // member, clears the island effects. If the player has no island, belong is null and
        // equals(null) is false.
        if (ownerAt == null) { clearPotionEffects(player); return; }
        // 岛主或成员
        UUID belong = db.getIslandOwnerUuidForMember(player.getUniqueId());
        boolean isOwnerOrMember = ownerAt.equals(player.getUniqueId()) || ownerAt.equals(belong);
        if (!isOwnerOrMember) { clearPotionEffects(player); return; }

        applyIslandEffects(player, ownerAt);
    }

    /**
     * removePotionEffect drops the whole type, including effects from other sources such as
     * potions or beacons. Max health goes back to the base 20.
     */
    private void clearPotionEffects(Player player) {
        try {
            NmsBridge nms = plugin.getPluginRegister().getNms();
            if (nms != null) nms.setMaxHealth(player, 20.0);
            player.removePotionEffect(PotionEffectType.SPEED);
            player.removePotionEffect(PotionEffectType.FAST_DIGGING);
            player.removePotionEffect(PotionEffectType.INCREASE_DAMAGE);
            player.removePotionEffect(PotionEffectType.JUMP);
            // 离岛移除飞行（非创造/旁观）
            try {
                GameMode gm = player.getGameMode();
                // Creative and spectator players keep their flight, because their game mode grants
                // it. Flight is only switched off when it is currently allowed.
                if (gm != GameMode.CREATIVE && gm != GameMode.SPECTATOR && player.getAllowFlight()) {
                    player.setAllowFlight(false);
                    // Turning off allowFlight alone would leave a player who is mid-air still
                    // flagged as flying, so flying is cleared as well.
                    try { if (player.isFlying()) player.setFlying(false); } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
    }

    private void applyIslandEffects(Player player, UUID ownerUuid) {
        try {
            DatabaseManager db = plugin.getDatabaseManager();
            DatabaseManager.IslandEffects eff = db.getIslandEffects(ownerUuid);
            EffectsConfig cfg = plugin.getPluginRegister().getEffectsConfig();
            // 生命血量计算：基础10颗心(20 HP)，每级按配置增加
            double base = 20.0;
            int healthLevel = eff.healthLevel;
            double add = cfg.getHealthHeartsPerLevel() * healthLevel;
            // Example: with a per-level value of 2.0 and health level 3, the target is 20 + 6 =
            // 26.0. A negative value such as -10 at level 3 gives -10, which is raised to 1.0.
            double target = Math.max(1.0, base + add);
            NmsBridge nms = plugin.getPluginRegister().getNms();
            if (nms != null) nms.setMaxHealth(player, target);

            // 药水：永久与临时，取较高
            int speedLevel = Math.max(eff.speedLevel, db.getActiveTempEffectLevel(ownerUuid, "speed"));
            int hasteLevel = Math.max(eff.hasteLevel, db.getActiveTempEffectLevel(ownerUuid, "haste"));
            // 力量等级上限为2
            int strengthLevel = Math.max(eff.strengthLevel, db.getActiveTempEffectLevel(ownerUuid, "strength"));
            // A level above 2 is cut to 2, which becomes amplifier 1 in applyPotion.
            strengthLevel = Math.min(strengthLevel, 2);
            int jumpLevel = Math.max(eff.jumpLevel, db.getActiveTempEffectLevel(ownerUuid, "jump"));

            applyPotion(player, PotionEffectType.SPEED, speedLevel);
            applyPotion(player, PotionEffectType.FAST_DIGGING, hasteLevel);
            applyPotion(player, PotionEffectType.INCREASE_DAMAGE, strengthLevel);
            applyPotion(player, PotionEffectType.JUMP, jumpLevel);
            // 临时飞行
            try {
                int flyLevel = db.getActiveTempEffectLevel(ownerUuid, "fly");
                GameMode gm = player.getGameMode();
                // 创造/旁观跳过
                if (gm != GameMode.CREATIVE && gm != GameMode.SPECTATOR) {
                    // While a temporary fly level is active, flight is allowed. Otherwise any
                    // allowed flight is removed for survival and adventure players on the island.
                    if (flyLevel > 0) {
                        if (!player.getAllowFlight()) player.setAllowFlight(true);
                    } else {
                        if (player.getAllowFlight()) {
                            player.setAllowFlight(false);
                            try { if (player.isFlying()) player.setFlying(false); } catch (Throwable ignored) {}
                        }
                    }
                }
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
    }

    private void applyPotion(Player player, PotionEffectType type, int desiredLevel) {
        // A level of 0 or less adds nothing, so an effect given by an earlier run simply runs out
        // within its 100 ticks.
        if (desiredLevel <= 0) return;
        int amplifier = Math.max(0, desiredLevel - 1); // amplifier 从0开始
        PotionEffect cur = player.getPotionEffect(type);
        // The effect is re-applied when it is missing, weaker than wanted, or has 60 ticks or
        // fewer left. The task period equals the 100-tick duration, so by the next run the effect
        // is usually near zero and gets renewed. A stronger or longer effect from another source
        // is left alone.
        if (cur == null || cur.getAmplifier() < amplifier || cur.getDuration() <= 60) {
            // 刷新持续5秒（100 tick），剩余不足60 tick时重新刷新
            player.addPotionEffect(new PotionEffect(type, 100, amplifier, true, false, false), true);
        }
    }

    // 每5秒：飞行临期/过期检测（≤60s每30秒提醒；≤0s每10秒提醒）
    private final Map<UUID, Long> lastWarned = new ConcurrentHashMap<>();
    /**
     * Like lastWarned, this map is keyed by player, so each member online gets the warnings. It
     * holds the expireAt for which the ending title was sent.
     */
    private final Map<UUID, Long> fiveSecTitleSentAtExpire = new ConcurrentHashMap<>();
    private void checkFlyExpireNotifications() {
        DatabaseManager db = plugin.getDatabaseManager(); if (db == null) return;
        for (Player p : Bukkit.getOnlinePlayers()) {
            try {
                PluginRegister reg = plugin.getPluginRegister(); if (reg == null || reg.getWorldDataManager() == null) continue;
                UUID ownerAt = reg.getWorldDataManager().findIslandOwnerAt(p.getLocation()); if (ownerAt == null) continue;
                UUID belong = db.getIslandOwnerUuidForMember(p.getUniqueId());
                boolean isOwnerOrMember = ownerAt.equals(p.getUniqueId()) || (belong != null && ownerAt.equals(belong));
                if (!isOwnerOrMember) continue;
                // An expireAt of 0 or less means there is no temporary fly record for this island,
                // so nothing is said.
                long expireAt = db.getTempEffectExpireAt(ownerAt, "fly"); if (expireAt <= 0) continue;
                long now = System.currentTimeMillis(); long remain = expireAt - now;
                if (remain <= 0) {
                    // 已过期，每10秒提示一次
                    Long lw = lastWarned.get(p.getUniqueId()); if (lw == null || now - lw > 10_000L) { lastWarned.put(p.getUniqueId(), now);
                        p.sendMessage(Lang.t("fly-expired"));
                        // 结束一次性标记
                        fiveSecTitleSentAtExpire.remove(p.getUniqueId());
                    }
                } else if (remain <= 60_000L) {
                    // ≤60s，每30秒提示一次
                    Long lw = lastWarned.get(p.getUniqueId()); if (lw == null || now - lw > 30_000L) { lastWarned.put(p.getUniqueId(), now);
                        // Example: 59,500 ms left gives 59 seconds, and 400 ms left gives 1,
                        // because the result is never below 1.
                        long sec = Math.max(1L, remain / 1000L);
                        p.sendMessage(Lang.f("fly-expire-soon", Map.of("seconds", String.valueOf(sec))));
                    }
                }
            } catch (Throwable ignored) {}
        }
    }

    // 每1秒：动作栏显示剩余飞行时间（≤5秒时额外发送一次结束标题）
    private void updateFlyActionBars() {
        DatabaseManager db = plugin.getDatabaseManager(); if (db == null) return;
        PluginRegister reg = plugin.getPluginRegister(); if (reg == null || reg.getWorldDataManager() == null) return;
        for (Player p : Bukkit.getOnlinePlayers()) {
            try {
                // 创造/旁观忽略动作栏
                GameMode gm = p.getGameMode();
                if (gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR) continue;
                UUID ownerAt = reg.getWorldDataManager().findIslandOwnerAt(p.getLocation()); if (ownerAt == null) continue;
                UUID belong = db.getIslandOwnerUuidForMember(p.getUniqueId());
                boolean isOwnerOrMember = ownerAt.equals(p.getUniqueId()) || (belong != null && ownerAt.equals(belong));
                if (!isOwnerOrMember) continue;
                long expireAt = db.getTempEffectExpireAt(ownerAt, "fly"); long now = System.currentTimeMillis(); long remain = expireAt - now;
                // With no record or an expired one, the mark is dropped, so a later fly period
                // starts with a fresh title.
                if (expireAt <= 0 || remain <= 0) {
                    // 无临期或已过期，清理结束标记
                    fiveSecTitleSentAtExpire.remove(p.getUniqueId());
                    continue;
                }
                // 若本轮过期时间变更，重置结束标记
                Long sentMark = fiveSecTitleSentAtExpire.get(p.getUniqueId());
                // sentMark is unboxed, so this compares the numbers. When expireAt changes, for
                // instance because flight was extended, the old mark is removed so the title can
                // fire again for the new end time.
                if (sentMark != null && sentMark != expireAt) {
                    fiveSecTitleSentAtExpire.remove(p.getUniqueId());
                }
                if (remain > 0) {
                    // 始终显示动作栏
                    CompatActionBar.send(p, Lang.f("actionbar-fly-remaining", Map.of("time", formatRemain(remain))));
                    // ≤5秒时每个过期时间只发送一次结束标题
                    if (remain <= 5000L) {
                        Long already = fiveSecTitleSentAtExpire.get(p.getUniqueId());
                        if (already != null && already == expireAt) {
                            // 已经发送过一次
                            continue;
                        }
                        // The mark is stored before the title is sent, so a failed sendTitle is
                        // not retried for the same expiry.
                        fiveSecTitleSentAtExpire.put(p.getUniqueId(), expireAt);
                        try {
                            String title = Lang.t("title-fly-ending");
                            String sub = Lang.f("subtitle-fly-ending", Map.of("seconds", String.valueOf(Math.max(1L, remain / 1000L))));
                            // Title timings are in ticks: 5 to fade in, 40 to stay, 10 to fade
                            // out.
                            p.sendTitle(title, sub, 5, 40, 10);
                        } catch (Throwable ignored) {}
                    }
                }
            } catch (Throwable ignored) {}
        }
    }

    private String formatRemain(long millis) {
        long totalSec = Math.max(0L, millis / 1000L);
        long min = totalSec / 60L;
        long sec = totalSec % 60L;
        // Minutes do not wrap into hours. For example, 125,400 ms gives "02:05", and 3,700,000 ms
        // gives 3700 seconds, which shows as "61:40".
        return String.format(Locale.ROOT, "%02d:%02d", min, sec);
    }
}
