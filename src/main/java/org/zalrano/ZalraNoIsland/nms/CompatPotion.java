/*
 * Resolves potion-effect names to PotionEffectType and builds PotionEffect objects from them.
 * parseType normalizes the name, checks a shared cache, then asks Bukkit by the name itself and
 * then by an alias from NAME_MAP. createEffect calls parseType, clamps amplifier and duration, and
 * tries PotionEffect constructors from the most arguments to the fewest. Only resolved types are
 * cached; unknown names are looked up again on every call.
 */
package org.zalrano.ZalraNoIsland.nms;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * 药水效果兼容工具。
 * 负责处理不同版本间药水类型命名差异，并提供易用的构造方法。
 */
public final class CompatPotion {

    private CompatPotion() {}

    /** 已知名称映射：新名称映射到旧名称，尽量保证配置文件可跨版本工作。 */
    private static final Map<String, String> NAME_MAP = new HashMap<>();
    /**
     * Keys are normalized input names, so "HASTE" and "FAST_DIGGING" become two entries pointing
     * to the same type.
     */
    private static final Map<String, PotionEffectType> CACHE = new ConcurrentHashMap<>();

    static {
        // Keys must be upper case because lookups use the upper-cased name; example: "haste"
        // becomes "HASTE" and, if the direct lookup fails, is retried as "FAST_DIGGING".
        NAME_MAP.put("HASTE", "FAST_DIGGING");
        NAME_MAP.put("MINING_FATIGUE", "SLOW_DIGGING");
        NAME_MAP.put("STRENGTH", "INCREASE_DAMAGE");
        NAME_MAP.put("JUMP_BOOST", "JUMP");
        NAME_MAP.put("REGEN", "REGENERATION");
    }

    /**
     * 解析药水类型（忽略大小写），优先按配置名称，回退到已知映射。
     *
     * @param name 配置中的药水名称
     * @return 解析到的药水类型，失败返回 null
     */
    public static PotionEffectType parseType(String name) {
        if (name == null || name.isEmpty()) return null;
        String key = name.trim().toUpperCase(Locale.ROOT);
        PotionEffectType c = CACHE.get(key);
        if (c != null) return c;
        // The direct name is tried first, so a name the current server knows wins over its alias.
        PotionEffectType t = PotionEffectType.getByName(key);
        if (t != null) { CACHE.put(key, t); return t; }

        // The alias is used only after the direct lookup fails; a name with no entry here leaves t
        // null.
        String mapped = NAME_MAP.get(key);
        if (mapped != null) {
            t = PotionEffectType.getByName(mapped);
            if (t != null) { CACHE.put(key, t); return t; }
        }
        return t; // may be null
    }

    /**
     * 创建药水效果（兼容多参构造，如 ambient/particles/icon）。
     *
     * @param typeName       配置中的药水名称
     * @param amplifier      等级（可为负值，至少按 0 处理）
     * @param durationTicks  持续时间（tick）
     * @return 构造好的 PotionEffect，不可用则返回 null
     */
    public static PotionEffect createEffect(String typeName, int amplifier, int durationTicks) {
        PotionEffectType t = parseType(typeName);
        if (t == null) return null;
        // Example: amplifier -2 becomes 0, and a duration of 0 or less becomes 1 tick.
        // PotionEffect takes duration before amplifier, the reverse of this method's parameters.
        int amp = Math.max(0, amplifier);
        // The Throwable catches below also cover a NoSuchMethodError on servers that lack a longer
        // constructor, which moves on to the next one.
        int dur = Math.max(1, durationTicks);

        // 尝试使用较新构造（包含 ambient、particles 和 icon）
        try {
            // PotionEffect(PotionEffectType, int, int, boolean, boolean, boolean)
            return new PotionEffect(t, dur, amp, true, true, true);
        } catch (Throwable ignored) {}

        // 再尝试中间构造（ambient/particles 二参）
        try {
            // PotionEffect(PotionEffectType, int, int, boolean, boolean)
            return new PotionEffect(t, dur, amp, true, true);
        } catch (Throwable ignored) {}

        // 最后回退到最简构造
        return new PotionEffect(t, dur, amp);
    }
}
