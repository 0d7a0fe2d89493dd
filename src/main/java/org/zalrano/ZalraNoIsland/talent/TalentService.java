/*
 * Answers per-player talent questions for combat and island features, and keeps the cooldown state
 * those talents need. Each getter reads the player's talent levels through the plugin's database
 * manager and indexes a fixed table, so a missing, negative or too-high level gives the neutral
 * value (0, 1.0 or false). Cooldowns live in in-memory maps keyed by player UUID and compare
 * against System.currentTimeMillis(). Some checks (bridge, cleanse, pierce, low-HP regen, heal
 * aura tick) start their cooldown as soon as they return true. Others (build boost, warcry) only
 * check, and the caller must record the use through a separate method.
 */
package org.zalrano.ZalraNoIsland.talent;

import java.util.Map;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Player;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;

public class TalentService {
    /**
     * The plugin is used here only to reach its database manager.
     */
    private final ZalraNoIsland plugin;
    public TalentService(ZalraNoIsland plugin) { this.plugin = plugin; }

    // 缓存：执行/虚空护符等时间戳
    private final java.util.Map<java.util.UUID, Long> lastExecuteMs = new java.util.HashMap<>();
    /**
     * Holds the local date that each player's void charge count belongs to; tryConsumeVoidCharge
     * resets voidChargesUsed whenever this differs from today.
     */
    private final java.util.Map<java.util.UUID, java.time.LocalDate> voidChargeDate = new java.util.HashMap<>();
    private final java.util.Map<java.util.UUID, Integer> voidChargesUsed = new java.util.HashMap<>();
    /**
     * Written on every momentum call with a positive level, not only when a bonus is paid.
     */
    private final java.util.Map<java.util.UUID, Long> lastMeleeHitMs = new java.util.HashMap<>();
    private final java.util.Map<java.util.UUID, Long> lastLowHpRegenMs = new java.util.HashMap<>();
    private final java.util.Map<java.util.UUID, Long> lastPierceMs = new java.util.HashMap<>();
    private final java.util.Map<java.util.UUID, Long> lastWarcryMs = new java.util.HashMap<>();
    /**
     * Holds an absolute end time in milliseconds, not a duration.
     */
    private final java.util.Map<java.util.UUID, Long> warcryActiveUntilMs = new java.util.HashMap<>();
    private final java.util.Map<java.util.UUID, Long> lastCombatMs = new java.util.HashMap<>();
    private final java.util.Map<java.util.UUID, Long> lastHealAuraTickMs = new java.util.HashMap<>();
    private final java.util.Map<java.util.UUID, Long> lastBridgeMs = new java.util.HashMap<>();
    private final java.util.Map<java.util.UUID, Long> lastBuildBoostMs = new java.util.HashMap<>();
    private final java.util.Map<java.util.UUID, Long> lastCleanseMs = new java.util.HashMap<>();
    // Attribute modifier UUIDs for role base bonuses
    private static final java.util.UUID MOD_FIGHTER_ATTACK_DAMAGE = java.util.UUID.fromString("11111111-2222-3333-4444-555555555551");
    private static final java.util.UUID MOD_TANK_MAX_HEALTH = java.util.UUID.fromString("11111111-2222-3333-4444-555555555552");

    /**
     * Levels are fetched again on every getter call and nothing is cached in this class; an absent
     * key is read as level 0 by each caller.
     */
    private Map<String, Integer> levels(Player p) { return plugin.getDatabaseManager().getPlayerTalents(p.getUniqueId()); }

    public double getMeleeDamageMultiplier(Player p) {
        int lvl = levels(p).getOrDefault("melee_damage", 0);
        double[] inc = new double[]{0, 0.02, 0.04, 0.06, 0.08, 0.10};
        // Example: level 3 gives 1.0 + 0.06 = 1.06, while level 6 or -1 falls outside the table
        // and gives 1.0.
        return 1.0 + (lvl >= 0 && lvl < inc.length ? inc[lvl] : 0.0);
    }

    /**
     * Chance and multiplier share the "crit" level, so level 2 means a 4% chance at 1.2x.
     */
    public double getCritChance(Player p) {
        int lvl = levels(p).getOrDefault("crit", 0);
        double[] chance = new double[]{0.0, 0.02, 0.04, 0.06};
        return lvl >= 0 && lvl < chance.length ? chance[lvl] : 0.0;
    }
    public double getCritMultiplier(Player p) {
        int lvl = levels(p).getOrDefault("crit", 0);
        double[] mult = new double[]{1.0, 1.1, 1.2, 1.3};
        return lvl >= 0 && lvl < mult.length ? mult[lvl] : 1.0;
    }

    /**
     * Returns an extra damage fraction against targets below 20% health, with a 10-second
     * per-player lock. The lock starts only when a bonus is actually returned. Example: a target
     * at 3 of 20 health (0.15) with level 2 yields 0.25 and blocks further bonuses for 10s. Level
     * 0, or level 3 and above, returns 0 and starts no lock.
     */
    public double getExecuteBonus(Player p, org.bukkit.entity.LivingEntity target) {
        long now = System.currentTimeMillis();
        Long last = lastExecuteMs.get(p.getUniqueId());
        // The cooldown is checked before the target's health, so a locked player skips the lookup
        // entirely.
        if (last != null && now - last < 10_000L) return 0.0;
        double hp = Math.max(0.0, target.getHealth());
        // Flooring the maximum at 1 keeps the ratio finite if a target reports zero max health.
        double max = Math.max(1.0, target.getMaxHealth());
        if (hp / max >= 0.20) return 0.0;
        int lvl = levels(p).getOrDefault("execute", 0);
        double[] bonus = new double[]{0.0, 0.15, 0.25};
        if (lvl > 0 && lvl < bonus.length) { lastExecuteMs.put(p.getUniqueId(), now); return bonus[lvl]; }
        return 0.0;
    }

    // 连击叠势效果（近战）
    public double getCombatMomentumBonus(Player p) {
        int lvl = levels(p).getOrDefault("momentum", 0);
        if (lvl <= 0) return 0.0;
        long now = System.currentTimeMillis();
        long last = lastMeleeHitMs.getOrDefault(p.getUniqueId(), 0L);
        lastMeleeHitMs.put(p.getUniqueId(), now);
        if (now - last <= 3000L && last > 0L) { // 3秒叠加伤害%
            double[] bonus = new double[]{0.0, 0.03, 0.06, 0.09};
            return lvl >= 0 && lvl < bonus.length ? bonus[lvl] : 0.0;
        }
        return 0.0;
    }

    // 远程：箭矢伤害/上弦速度/远程范围/回收与爆炸削减/火焰削减
    public double getArrowDamageMultiplier(Player p) {
        int lvl = levels(p).getOrDefault("arrow_damage", 0);
        double[] inc = new double[]{0, 0.04, 0.08, 0.12};
        return 1.0 + (lvl >= 0 && lvl < inc.length ? inc[lvl] : 0.0);
    }

    public double getBowPullSpeedMultiplier(Player p) {
        int lvl = levels(p).getOrDefault("bow_pull_speed", 0);
        double[] mult = new double[]{1.0, 1.10, 1.20};
        return lvl >= 0 && lvl < mult.length ? mult[lvl] : 1.0;
    }

    public double getRangeBonus(Player p, double distance) {
        int lvl = levels(p).getOrDefault("range_bonus", 0);
        // Distances under 20 return 1.0 whatever the level; the distance is in whatever units the
        // caller passes.
        if (distance < 20) return 1.0;
        double[] inc = new double[]{0, 0.05, 0.10};
        return 1.0 + (lvl >= 0 && lvl < inc.length ? inc[lvl] : 0.0);
    }

    public double getArrowReturnChance(Player p) {
        int lvl = levels(p).getOrDefault("arrow_return", 0);
        double[] chance = new double[]{0.0, 0.40, 0.60};
        return lvl >= 0 && lvl < chance.length ? chance[lvl] : 0.0;
    }

    /**
     * One "damage_reduction" level scales explosion, fire and fall damage alike. Example: level 4
     * gives 0.80, so 10 damage becomes 8.
     */
    public double getExplosionDamageScale(Player p) {
        int lvl = levels(p).getOrDefault("damage_reduction", 0);
        double[] scale = new double[]{1.0, 0.95, 0.90, 0.85, 0.80};
        return lvl >= 0 && lvl < scale.length ? scale[lvl] : 1.0;
    }
    public double getFireDamageScale(Player p) { return getExplosionDamageScale(p); }
    public double getFallDamageScale(Player p) { return getExplosionDamageScale(p); }

    // 岛屿：急迫/结构爆炸削减/大桥术
    public int getIslandHasteLevel(Player p) {
        // Clamped to 0..2, so a stored level of 5 gives haste level 2.
        return Math.min(2, Math.max(0, levels(p).getOrDefault("haste", 0)));
    }

    public double getStructureExplosionBlockScale(Player p) {
        int lvl = levels(p).getOrDefault("structure_explosion", 0);
        double[] scale = new double[]{1.0, 0.90, 0.80};
        return lvl >= 0 && lvl < scale.length ? scale[lvl] : 1.0;
    }

    public int getBridgeMacroSize(Player p) {
        int lvl = levels(p).getOrDefault("bridge_macro", 0);
        int[] size = new int[]{0, 8, 12};
        return lvl >= 0 && lvl < size.length ? size[lvl] : 0;
    }

    /**
     * A true result already starts the 60-second cooldown, so callers must not use this merely to
     * query availability. A player who has never used it has last = 0 and passes.
     */
    public boolean canUseBridge(Player p) {
        int size = getBridgeMacroSize(p);
        if (size <= 0) return false;
        long now = System.currentTimeMillis();
        long last = lastBridgeMs.getOrDefault(p.getUniqueId(), 0L);
        if (now - last < 60_000L) return false; // 60s CD
        lastBridgeMs.put(p.getUniqueId(), now);
        return true;
    }

    // 建筑赋能
    public boolean canUseBuildBoost(Player p) {
        long now = System.currentTimeMillis();
        long last = lastBuildBoostMs.getOrDefault(p.getUniqueId(), 0L);
        if (now - last < 300_000L) return false; // 5min CD
        return getIslandHasteLevel(p) > 0; // 需要有效的急迫等级
    }

    public void markBuildBoostUsed(Player p) {
        lastBuildBoostMs.put(p.getUniqueId(), System.currentTimeMillis());
    }

    public int getBuildBoostDurationSeconds() { return 30; }
    public int getBuildBoostRadius() { return 12; }

    // 净化（治疗/半径）与击退抗性
    public boolean canUseCleanse(Player p) {
        int lvl = levels(p).getOrDefault("cleanse", 0);
        if (lvl <= 0) return false;
        long now = System.currentTimeMillis();
        long last = lastCleanseMs.getOrDefault(p.getUniqueId(), 0L);
        if (now - last < 180_000L) return false; // 3min CD
        lastCleanseMs.put(p.getUniqueId(), now);
        return true;
    }
    /**
     * Fixed values that do not depend on the cleanse level.
     */
    public double getCleanseHealHearts() { return 2.0; }
    public int getCleanseRadius() { return 8; }
    public double getKnockbackResist(Player p) {
        int lvl = levels(p).getOrDefault("knockback_resist", 0);
        double[] v = new double[]{0.0, 0.20, 0.40, 0.60};
        return lvl >= 0 && lvl < v.length ? v[lvl] : 0.0;
    }

    // 岛屿：恒时治疗脉冲（心/次）
    public double getHomeHealPulseHearts(Player p) { // per 5s
        int lvl = levels(p).getOrDefault("heal_aura", 0);
        double[] hearts = new double[]{0, 1.0, 2.0, 2.0};
        return lvl >= 0 && lvl < hearts.length ? hearts[lvl] : 0.0;
    }

    /**
     * The count resets when the stored date is not today in the system default zone, which
     * includes a player's first call, when no date is stored yet. Example with a limit of 2: the
     * first two calls on one day return true and the third returns false until the date changes. A
     * limit of 0 or less always returns false.
     */
    public boolean tryConsumeVoidCharge(Player p, int maxChargesPerDay) {
        java.time.LocalDate today = java.time.LocalDate.now();
        if (!today.equals(voidChargeDate.get(p.getUniqueId()))) {
            voidChargeDate.put(p.getUniqueId(), today);
            voidChargesUsed.put(p.getUniqueId(), 0);
        }
        int used = voidChargesUsed.getOrDefault(p.getUniqueId(), 0);
        if (used >= maxChargesPerDay) return false;
        voidChargesUsed.put(p.getUniqueId(), used + 1);
        return true;
    }

    public int getVoidSaviorChargesPerDay(Player p) {
        int lvl = levels(p).getOrDefault("void_savior", 0);
        // Clamped so the daily charges are 0, 1 or 2.
        return Math.max(0, Math.min(2, lvl));
    }

    public int getVoidSaviorInvulnSeconds(Player p) {
        int lvl = levels(p).getOrDefault("void_savior", 0);
        // Levels 0 and 1 both give 2 seconds and any higher level gives 3; this does not check
        // whether the talent is owned at all.
        return lvl <= 1 ? 2 : 3;
    }

    /**
     * Checks only the talent level and the 30-second cooldown, not the player's health; a true
     * result starts the cooldown.
     */
    public boolean canTriggerLowHpRegen(Player p) {
        int lvl = levels(p).getOrDefault("low_hp_regen", 0);
        if (lvl <= 0) return false;
        long now = System.currentTimeMillis();
        long last = lastLowHpRegenMs.getOrDefault(p.getUniqueId(), 0L);
        if (now - last < 30_000L) return false;
        lastLowHpRegenMs.put(p.getUniqueId(), now);
        return true;
    }

    // 穿透箭：4s CD，穿透伤害50%
    public boolean canPierceNow(Player p) {
        int lvl = levels(p).getOrDefault("pierce", 0);
        if (lvl <= 0) return false;
        long now = System.currentTimeMillis();
        long last = lastPierceMs.getOrDefault(p.getUniqueId(), 0L);
        if (now - last < 4_000L) return false;
        lastPierceMs.put(p.getUniqueId(), now);
        return true;
    }
    /**
     * Constant 50% regardless of player or pierce level.
     */
    public double getPierceDamageFactor(Player p) { return 0.5; }

    // 战吼：CD 120s，持续30s，15%吸血
    public boolean canUseWarcry(Player p) {
        // Only checks the cooldown; activateWarcry records both the cooldown start and the active
        // window. Example: activating at T keeps the warcry active through T+30000 ms and allows
        // reuse from T+120000 ms.
        int lvl = levels(p).getOrDefault("warcry", 0);
        if (lvl <= 0) return false;
        long now = System.currentTimeMillis();
        long last = lastWarcryMs.getOrDefault(p.getUniqueId(), 0L);
        return now - last >= getWarcryCooldownSeconds() * 1000L;
    }
    public void activateWarcry(Player p) {
        long now = System.currentTimeMillis();
        lastWarcryMs.put(p.getUniqueId(), now);
        warcryActiveUntilMs.put(p.getUniqueId(), now + getWarcryDurationSeconds() * 1000L);
    }
    public boolean isWarcryActive(Player p) {
        Long until = warcryActiveUntilMs.get(p.getUniqueId());
        return until != null && System.currentTimeMillis() <= until;
    }
    public int getWarcryDurationSeconds() { return 30; }
    public int getWarcryCooldownSeconds() { return 120; }
    public double getWarcryLifesteal(Player p) { return 0.15; }
    /**
     * Restarts the cooldown without opening an active window, unlike activateWarcry.
     */
    public void markWarcryUsed(Player p) { lastWarcryMs.put(p.getUniqueId(), System.currentTimeMillis()); }
    public double getWarcryAttackSpeedBonus() { return 0.0; } // 无攻击速度加成

    // 职业基础属性：格斗家 +1 攻击力；坦克 +4 生命值上限
    public void applyProfessionBaseAttributes(Player player) {
        try {
            String prof = plugin.getDatabaseManager().getPlayerProfession(player.getUniqueId());
            // 清理已存在的基础修正（避免重复叠加）
            try {
                AttributeInstance atk = player.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE);
                if (atk != null) {
                    for (AttributeModifier mod : new java.util.ArrayList<>(atk.getModifiers())) {
                        if (mod.getUniqueId().equals(MOD_FIGHTER_ATTACK_DAMAGE)) atk.removeModifier(mod);
                    }
                }
            } catch (Throwable ignored) {}
            try {
                AttributeInstance hp = player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
                if (hp != null) {
                    for (AttributeModifier mod : new java.util.ArrayList<>(hp.getModifiers())) {
                        if (mod.getUniqueId().equals(MOD_TANK_MAX_HEALTH)) hp.removeModifier(mod);
                    }
                }
            } catch (Throwable ignored) {}
            if (prof == null || prof.isEmpty()) return;
            // 应用新的基础修正
            switch (prof.toLowerCase(java.util.Locale.ROOT)) {
                case "fighter" -> {
                    try {
                        AttributeInstance atk = player.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE);
                        if (atk != null) {
                            AttributeModifier add = new AttributeModifier(MOD_FIGHTER_ATTACK_DAMAGE, "zalrano_prof_fighter_ad", 1.0, AttributeModifier.Operation.ADD_NUMBER);
                            atk.addModifier(add);
                        }
                    } catch (Throwable ignored) {}
                }
                case "tank" -> {
                    try {
                        AttributeInstance hp = player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
                        if (hp != null) {
                            AttributeModifier add = new AttributeModifier(MOD_TANK_MAX_HEALTH, "zalrano_prof_tank_hp", 4.0, AttributeModifier.Operation.ADD_NUMBER);
                            hp.addModifier(add);
                            // 调整当前血量，避免超过新上限
                            try { player.setHealth(Math.min(player.getHealth(), player.getMaxHealth())); } catch (Throwable ignored) {}
                        }
                    } catch (Throwable ignored) {}
                }
                default -> {}
            }
        } catch (Throwable ignored) {}
    }

    // 恒时治疗/喂养
    public double getHealAuraHeartsPerTick(Player p) {
        int lvl = levels(p).getOrDefault("heal_aura", 0);
        double[] v = new double[]{0.0, 0.5, 1.0, 1.0};
        return lvl >= 0 && lvl < v.length ? v[lvl] : 0.0;
    }
    public int getFeedAuraFoodPoints(Player p) {
        int lvl = levels(p).getOrDefault("feed_aura", 0);
        int[] v = new int[]{0, 1, 2};
        return lvl >= 0 && lvl < v.length ? v[lvl] : 0;
    }
    /**
     * Does not check the talent level; a true result restarts the 5-second interval for that
     * player.
     */
    public boolean canTickHealAura(Player p) {
        long now = System.currentTimeMillis();
        long last = lastHealAuraTickMs.getOrDefault(p.getUniqueId(), 0L);
        if (now - last < 5_000L) return false; // 5秒
        lastHealAuraTickMs.put(p.getUniqueId(), now);
        return true;
    }

    // 脱战追踪（8秒无战斗）
    public void markCombat(Player p) { lastCombatMs.put(p.getUniqueId(), System.currentTimeMillis()); }
    /**
     * A player never marked has last = 0 and counts as out of combat; after markCombat, this turns
     * true again 8000 ms later.
     */
    public boolean isOutOfCombat(Player p) {
        long last = lastCombatMs.getOrDefault(p.getUniqueId(), 0L);
        return System.currentTimeMillis() - last >= 8_000L;
    }
}
