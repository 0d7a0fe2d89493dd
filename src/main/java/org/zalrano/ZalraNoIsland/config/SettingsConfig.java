/*
 * Reads settings.yml, writing out the bundled copy the first time, and exposes each option through
 * a getter. Every getter queries the loaded YAML again on each call and supplies its own default,
 * so a reload takes effect for later calls. The search radius, upward offset and portal level
 * getters clamp negative values to 0. The two announce messages go through colorize, which turns
 * &#RRGGBB hex and & codes into section-sign color codes. If loading fails an empty configuration
 * is used, and every getter then returns its default.
 */
package org.zalrano.ZalraNoIsland.config;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;

public class SettingsConfig {
    private final ZalraNoIsland plugin;
    private FileConfiguration config;

    public SettingsConfig(ZalraNoIsland plugin) {
        this.plugin = plugin;
        // Loads at construction, so config is set before any getter is used.
        reload();
    }

    public void reload() {
        try {
            File file = new File(plugin.getDataFolder(), "settings.yml");
            if (!file.exists()) {
                // Copies the bundled file only when absent; false keeps an existing file from
                // being overwritten.
                plugin.saveResource("settings.yml", false);
            }
            config = YamlConfiguration.loadConfiguration(file);
        } catch (Exception e) {
            // An empty configuration keeps config non-null, so every getter falls back to its
            // default.
            config = new YamlConfiguration();
        }
    }

    // ===== Logs =====
    public boolean isEnglishLogs() {
        // lang 为 en_US 或 logs.english 为 true 时使用英文日志
        String lang = config.getString("lang", "zh_CN");
        boolean flag = config.getBoolean("logs.english", false);
        // Either switch is enough; the language check ignores case, so EN_us also selects English
        // logs.
        return flag || "en_US".equalsIgnoreCase(lang);
    }

    public boolean isVerboseLogs() {
        return config.getBoolean("logs.verbose", false);
    }

    // ===== Language =====
    public String getLang() {
        return config.getString("lang", "zh_CN");
    }

    // ===== Paste randomization =====
    public boolean isRandomRotate() {
        return config.getBoolean("paste.random-rotate", true);
    }

    public boolean isRandomMirror() {
        return config.getBoolean("paste.random-mirror", true);
    }

    // ===== Void pull =====
    public boolean isVoidPullEnabled() {
        return config.getBoolean("void-pull.enabled", true);
    }

    public int getVoidSearchRadius() {
        // Negative values are clamped: -3 becomes 0, while a missing key gives 1.
        return Math.max(0, config.getInt("void-pull.search-radius", 1));
    }

    public int getVoidUpwardOffset() {
        return Math.max(0, config.getInt("void-pull.upward-offset", 6));
    }

    // ===== Cobblegen =====
    public boolean isCobbleGenEnabled() {
        return config.getBoolean("cobble-gen.enabled", true);
    }

    public String getCobbleGenTier() {
        // Returned as written, with no check against a list of known tiers.
        return config.getString("cobble-gen.tier", "low");
    }

    public boolean isCobbleGenFullRandom() {
        return config.getBoolean("cobble-gen.full-random", true);
    }

    // ===== Professions / Talents / Spirit / Combat =====
    public boolean isProfessionEnabled() {
        return config.getBoolean("professions.enabled", true);
    }

    public boolean isTalentsEnabled() {
        return config.getBoolean("talents.enabled", true);
    }

    public boolean isSpiritEnabled() {
        return config.getBoolean("spirit.enabled", true);
    }

    public boolean isDamageActionBarEnabled() {
        return config.getBoolean("combat.damage-actionbar", true);
    }

    // ===== TPA =====
    public boolean isTpaEnabled() {
        return config.getBoolean("tpa.enabled", true);
    }

    // ===== Economy / Purchase =====
    public boolean isPurchaseEnabled() {
        return config.getBoolean("economy.purchase.enabled", true);
    }

    public boolean isFirstJoinGrantEnabled() {
        return config.getBoolean("economy.first-join.enabled", true);
    }

    public double getFirstJoinGrantAmount() {
        // Defaults to 1000.0 when the key is missing.
        return config.getDouble("economy.first-join.amount", 1000.0);
    }

    // ===== Announcements =====
    public boolean isFirstIslandAnnounceEnabled() {
        return config.getBoolean("announce.first-island.enabled", true);
    }

    public String getFirstIslandAnnounceMessage() {
        // The localized default applies only when the key is absent; either text is colorized
        // before it is returned.
        String s = config.getString("announce.first-island.message",
                Lang.t("announce-first-island-default"));
        return colorize(s);
    }

    public boolean isEveryIslandAnnounceEnabled() {
        return config.getBoolean("announce.island-created.enabled", true);
    }

    public String getEveryIslandAnnounceMessage() {
        String s = config.getString("announce.island-created.message",
                Lang.t("announce-island-created-default"));
        return colorize(s);
    }

    // ===== Portal gating by island level =====
    public int getNetherMinIslandLevel() {
        // 0 by default, the lowest value the clamp allows.
        return Math.max(0, config.getInt("portal.require-level.nether", 0));
    }

    public int getEndMinIslandLevel() {
        return Math.max(0, config.getInt("portal.require-level.end", 0));
    }

    // ===== World Border =====
    public boolean isWorldBorderEnabled() {
        return config.getBoolean("world-border.enabled", true);
    }

    public boolean isWorldBorderInIslands() {
        return config.getBoolean("world-border.apply-in.islands", true);
    }

    public boolean isWorldBorderInNether() {
        return config.getBoolean("world-border.apply-in.nether", true);
    }

    public boolean isWorldBorderInEnd() {
        return config.getBoolean("world-border.apply-in.end", true);
    }

    // ===== Keep Inventory =====
    public boolean isKeepInventoryEnabled() {
        return config.getBoolean("keep-inventory.enabled", true);
    }

    public boolean isKeepInventoryInIslands() {
        return config.getBoolean("keep-inventory.in-worlds.islands", true);
    }

    public boolean isKeepInventoryInNether() {
        return config.getBoolean("keep-inventory.in-worlds.nether", true);
    }

    public boolean isKeepInventoryInEnd() {
        return config.getBoolean("keep-inventory.in-worlds.end", true);
    }

    // ===== Color utils (Bukkit-compatible) =====
    private String colorize(String input) {
        // Null and empty input are returned unchanged.
        if (input == null || input.isEmpty()) return input;
        try {
            // 支持 &#RRGGBB -> &x&R&R&G&G&B&B
            input = applyHexColors(input);
            // Hex is expanded first so that the &x&R&R... sequence it produces is also turned into
            // section-sign codes here.
            return ChatColor.translateAlternateColorCodes('&', input);
        } catch (Throwable ignored) {
            return input;
        }
    }

    private String applyHexColors(String input) {
        try {
            // Needs exactly six hex digits after &#; shorter forms are left as plain text.
            Pattern p = Pattern.compile("&#([A-Fa-f0-9]{6})");
            Matcher m = p.matcher(input);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String hex = m.group(1);
                StringBuilder rep = new StringBuilder("&x");
                for (char c : hex.toCharArray()) {
                    // Prefixes every digit with &, so &#FFAA00 becomes &x&F&F&A&A&0&0.
                    rep.append('&').append(c);
                }
                // quoteReplacement makes the text be inserted literally rather than read as group
                // references.
                m.appendReplacement(sb, Matcher.quoteReplacement(rep.toString()));
            }
            // Copies the rest of the text after the last match.
            m.appendTail(sb);
            return sb.toString();
        } catch (Throwable ignored) {
            return input;
        }
    }
}
