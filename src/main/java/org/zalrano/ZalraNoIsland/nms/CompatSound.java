/*
 * Resolves a sound name to a Bukkit Sound, trying XSeries' XSound first and Sound.valueOf second,
 * and returns the caller's fallback for null, empty or unknown names. Resolved sounds go into a
 * shared concurrent cache keyed by the trimmed upper-case name; fallbacks are never cached.
 */
package org.zalrano.ZalraNoIsland.nms;

import com.cryptomorin.xseries.XSound;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Sound;

/**
 * 兼容声音解析工具。
 * 提供按名称解析 Sound 的统一入口，内部优先使用 XSeries 获取跨版本映射。
 */
public final class CompatSound {

    private CompatSound() {}

    private static final Map<String, Sound> CACHE = new ConcurrentHashMap<>();

    /**
     * 解析声音名称（大小写不敏感），失败时返回兜底声音。
     * @param name 声音名称
     * @param fallback 兜底声音
     * @return 解析结果或兜底
     */
    public static Sound parse(String name, Sound fallback) {
        // The fallback is returned unchanged and may itself be null.
        if (name == null || name.isEmpty()) return fallback;
        String key = name.trim().toUpperCase(Locale.ROOT);
        Sound c = CACHE.get(key);
        if (c != null) return c;

        // 优先尝试 XSeries 解析
        try {
            // Example: "click" becomes the key "CLICK" before matching.
            XSound xs = XSound.matchXSound(key).orElse(null);
            if (xs != null) {
                Sound s = xs.parseSound();
                if (s != null) { CACHE.put(key, s); return s; }
            }
        } catch (Throwable ignored) {}

        // 回退 Bukkit
        try {
            // An unknown name makes valueOf throw, and the catch returns the fallback.
            Sound s = Sound.valueOf(key);
            CACHE.put(key, s);
            return s;
        } catch (Throwable ignored) {
            return fallback;
        }
    }
}
