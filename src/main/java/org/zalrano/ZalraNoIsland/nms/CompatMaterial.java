/*
 * Turns a material name into a Material constant for the running server, trying XSeries' XMaterial
 * first and Bukkit's Material.matchMaterial second. Results that resolve are cached in a shared
 * concurrent map keyed by the trimmed upper-case name. Lookups that fail are not cached, so each
 * repeat of an unknown name runs both lookups again.
 */
package org.zalrano.ZalraNoIsland.nms;

import com.cryptomorin.xseries.XMaterial;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;

/**
 * 兼容材料解析工具。
 * 将版本无关的名称映射到当前服务器可用的 Material 常量。
 * 优先使用 XSeries（XMaterial），失败回退到 Bukkit API。
 */
public final class CompatMaterial {

    private CompatMaterial() {}

    /**
     * Only non-null results are stored, which also suits ConcurrentHashMap, which rejects null
     * values.
     */
    private static final Map<String, Material> CACHE = new ConcurrentHashMap<>();

    /**
     * 解析材料名称（大小写不敏感）。
     * @param name 材料名
     * @return 若解析成功返回 Material，否则返回 null
     */
    public static Material parse(String name) {
        if (name == null || name.isEmpty()) return null;
        // Example: " stone " and "Stone" both become the key "STONE" and share one cache entry.
        String key = name.trim().toUpperCase(Locale.ROOT);
        Material cached = CACHE.get(key);
        if (cached != null) return cached;

        // 优先尝试 XSeries 解析
        try {
            XMaterial xm = XMaterial.matchXMaterial(key).orElse(null);
            if (xm != null) {
                Material m = xm.parseMaterial();
                if (m != null) {
                    CACHE.put(key, m);
                    return m;
                }
            }
        } catch (Throwable ignored) {}

        // 回退到 Bukkit 标准解析
        try {
            // Reached when XSeries finds nothing, yields a null Material, or throws.
            Material m = Material.matchMaterial(key);
            if (m == null) return null;
            CACHE.put(key, m);
            return m;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
