/*
 * Writes the plug-in's console output through Bukkit's console sender: a startup banner, a
 * shutdown banner, init and cleanup result lines, and one-line prefixed messages colored by
 * severity. Most text comes from Lang: Lang.t for plain keys and Lang.f for keys with a map of
 * placeholder values. Two settings-config flags steer output: the English-logs flag swaps in a
 * hard-coded English startup banner, and the verbose flag adds extra startup lines and enables
 * detail(). The verbose flag is held in one static field shared by every call, and all methods are
 * static.
 */
package org.zalrano.ZalraNoIsland.log;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.Lang;

/**
 * 日志管理类 - 控制台输出管理
 * 负责插件启动/结束日志、初始化日志等
 */
public class LogManager {

    /**
     * 读取配置是否启用详细日志
     */
    private static Boolean cachedVerbose = null;
    /**
     * The setting is read once and cached for the rest of the run, so later config reloads are not
     * seen here. If the read throws (the plug-in's register is not built yet), false is returned
     * and nothing is cached, so a later call reads the setting again.
     */
    private static boolean isVerboseEnabled() {
        // A cached true or false is returned at once; only null means the setting has not yet been
        // read without error.
        if (cachedVerbose != null) return cachedVerbose;
        try {
            ZalraNoIsland plugin = ZalraNoIsland.getPlugin(ZalraNoIsland.class);
            // Any Throwable here, including a NullPointerException from a missing register or
            // settings object, goes to the catch and leaves cachedVerbose null.
            cachedVerbose = plugin.getPluginRegister().getSettingsConfig().isVerboseLogs();
        } catch (Throwable ignored) {
            return false;
        }
        return cachedVerbose;
    }

    /**
     * 获取插件前缀（从语言文件读取）
     */
    private static String getPluginPrefix() {
        // If Lang.t throws any Exception, the fixed color-coded prefix below is used, so info,
        // detail, success, warning and error still print.
        try {
            return Lang.t("plugin-prefix");
        } catch (Exception e) {
            return "§2§l[*古月空岛*]"; // 默认前缀
        }
    }

    /**
     * 显示插件启动信息
     */
    public static void showStartupMessage(Plugin plugin) {
        // 语言切换
        boolean english = false;
        // If the setting can't be read, english stays false and the localized banner is shown.
        try {
            english = ZalraNoIsland.getPlugin(ZalraNoIsland.class).getPluginRegister().getSettingsConfig().isEnglishLogs();
        } catch (Throwable ignored) {}

        // Both values come from the plug-in's descriptor and appear in either banner.
        String version = plugin.getDescription().getVersion();
        String api = plugin.getDescription().getAPIVersion();

        // English branch: two fixed lines, using Lang only for the prefix and ignoring the verbose
        // flag.
        if (english) {
            Bukkit.getConsoleSender().sendMessage(getPluginPrefix() + " §aStarted §7(version " + version + ", API " + api + ") §f- ZalraNo Island");
            Bukkit.getConsoleSender().sendMessage("§fJoin QQ group: §b123456789");
        } else {
            // Localized order: title, name, the verbose block framed by titles, then success,
            // service, version, contact line and a closing title.
            Bukkit.getConsoleSender().sendMessage(Lang.t("log-startup-title"));
            // 插件名称
            Bukkit.getConsoleSender().sendMessage(Lang.t("log-startup-plugin-name"));
            // 详细信息 - 根据配置决定是否显示
            if (isVerboseEnabled()) {
                Bukkit.getConsoleSender().sendMessage(Lang.t("log-startup-title"));
                Bukkit.getConsoleSender().sendMessage(Lang.f("log-startup-version", Map.of("version", version)));
                Bukkit.getConsoleSender().sendMessage(Lang.t("log-startup-author"));
                // Map.of rejects null values, so this line needs a non-null API version from the
                // descriptor.
                Bukkit.getConsoleSender().sendMessage(Lang.f("log-startup-api", Map.of("api", api)));
                Bukkit.getConsoleSender().sendMessage(Lang.t("log-startup-title"));
            }
            // 成功信息
            Bukkit.getConsoleSender().sendMessage(Lang.t("log-startup-success"));
            Bukkit.getConsoleSender().sendMessage(Lang.t("log-startup-service"));
            // Wrapped so that a failure while formatting the version line doesn't stop the
            // remaining banner lines.
            try {
                Bukkit.getConsoleSender().sendMessage(Lang.f("log-startup-version", Map.of("version", version)));
            } catch (Throwable ignored) {}
            Bukkit.getConsoleSender().sendMessage(Lang.t("log-startup-qq"));
            Bukkit.getConsoleSender().sendMessage(Lang.t("log-startup-title"));
        }
    }

    /**
     * 显示插件结束信息
     */
    public static void showShutdownMessage() {
        // A fixed sequence with no setting checks: title lines frame the name, the saving, closing
        // and cleaning steps, and the closing lines.
        Bukkit.getConsoleSender().sendMessage(Lang.t("log-shutdown-title"));
        // 插件名称
        Bukkit.getConsoleSender().sendMessage(Lang.t("log-shutdown-plugin-name"));
        // 详细信息
        Bukkit.getConsoleSender().sendMessage(Lang.t("log-shutdown-title"));
        Bukkit.getConsoleSender().sendMessage(Lang.t("log-shutdown-saving"));
        Bukkit.getConsoleSender().sendMessage(Lang.t("log-shutdown-closing"));
        Bukkit.getConsoleSender().sendMessage(Lang.t("log-shutdown-cleaning"));
        Bukkit.getConsoleSender().sendMessage(Lang.t("log-shutdown-title"));
        // 完成信息
        Bukkit.getConsoleSender().sendMessage(Lang.t("log-shutdown-complete"));
        Bukkit.getConsoleSender().sendMessage(Lang.t("log-shutdown-thanks"));
        Bukkit.getConsoleSender().sendMessage(Lang.t("log-shutdown-title"));
    }

    /**
     * 显示初始化成功信息
     */
    public static void showInitSuccess() {
        // One localized line with no prefix added here.
        Bukkit.getConsoleSender().sendMessage(Lang.t("log-init-success"));
    }

    /**
     * 显示初始化失败信息
     */
    public static void showInitFailed(String errorMessage) {
        // Map.of rejects a null value, so a null errorMessage throws NullPointerException before
        // anything is printed.
        Bukkit.getConsoleSender().sendMessage(Lang.f("log-init-failed", Map.of("error", errorMessage)));
    }

    /**
     * 显示清理成功信息
     */
    public static void showCleanupSuccess() {
        Bukkit.getConsoleSender().sendMessage(Lang.t("log-cleanup-success"));
    }

    /**
     * 显示清理失败信息
     */
    public static void showCleanupFailed(String errorMessage) {
        // Same rule as showInitFailed: errorMessage must be non-null.
        Bukkit.getConsoleSender().sendMessage(Lang.f("log-cleanup-failed", Map.of("error", errorMessage)));
    }

    /**
     * 显示一般信息
     */
    public static void info(String message) {
        // Layout: prefix, a space, the white color code §f, then the message; the methods below
        // differ only in the color code.
        Bukkit.getConsoleSender().sendMessage(getPluginPrefix() + " §f" + message);
    }

    /**
     * 详细日志：仅在 verbose-logs 开启时输出
     */
    public static void detail(String message) {
        // Shares the cached verbose flag with the startup banner, so it prints only when that
        // setting read true.
        if (!isVerboseEnabled()) return;
        Bukkit.getConsoleSender().sendMessage(getPluginPrefix() + " §7" + message);
    }

    /**
     * 显示成功信息
     */
    public static void success(String message) {
        // §a is the green color code.
        Bukkit.getConsoleSender().sendMessage(getPluginPrefix() + " §a" + message);
    }

    /**
     * 显示警告信息
     */
    public static void warning(String message) {
        // §e is the yellow color code.
        Bukkit.getConsoleSender().sendMessage(getPluginPrefix() + " §e" + message);
    }

    /**
     * 显示错误信息
     */
    public static void error(String message) {
        // §c is the red color code.
        Bukkit.getConsoleSender().sendMessage(getPluginPrefix() + " §c" + message);
    }
}
