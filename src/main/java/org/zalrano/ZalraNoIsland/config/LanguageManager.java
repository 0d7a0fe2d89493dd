/*
 * Takes the language code from settings and makes sure a matching file exists in the data folder.
 * It then passes that file's entries to Lang.use so they override the bundled defaults, and logs
 * which language was loaded.
 */
package org.zalrano.ZalraNoIsland.config;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.log.LogManager;

/**
 * 语言管理器：按 settings.yml 的 lang 选择 plugins/ZalraNoIsland/lang/<lang>.yml，
 * 文件不存在时从插件内释放；找不到该语言时使用 zh_CN。构造时完成全部工作，且从不抛出异常。
 */
public class LanguageManager {

    public LanguageManager(ZalraNoIsland plugin, SettingsConfig settings) {
        try {
            String lang = settings != null ? settings.getLang() : Lang.DEFAULT_LANG;
            File file = new File(plugin.getDataFolder(), "lang/" + lang + ".yml");
            // A code with neither a file on disk nor a bundled resource switches to the default,
            // because saveResource would have nothing to copy for it.
            if (!file.exists() && Lang.bundled(lang).isEmpty()) {
                lang = Lang.DEFAULT_LANG;
                file = new File(plugin.getDataFolder(), "lang/" + lang + ".yml");
            }
            if (!file.exists()) plugin.saveResource("lang/" + lang + ".yml", false);
            // Lang.use runs before the log call, so the "loaded" message is already written in the
            // newly chosen language.
            Lang.use(Lang.read(YamlConfiguration.loadConfiguration(file)));
            LogManager.detail(Lang.f("log-language-loaded", Lang.map("lang", lang)));
        } catch (Throwable t) {
            try { LogManager.warning(Lang.f("log-language-load-failed", Lang.map("error", String.valueOf(t.getMessage())))); } catch (Throwable ignored) {}
        }
    }
}
