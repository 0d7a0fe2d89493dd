/*
 * Keeps one shared, read-only map of message templates and turns keys into chat text. t only
 * colours a template; f first swaps each {name} for its value, and map builds those value maps
 * from alternating key/value strings. The map is filled lazily on the first lookup, and use later
 * replaces it with a loaded language laid over the default. Colour translation handles both
 * &-codes and &#RRGGBB hex codes.
 */
package org.zalrano.ZalraNoIsland.config;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * 语言文本入口：按键取出语言文件中的消息，翻译颜色代码并填充 {name} 占位符。
 * 首次调用时先读取插件自带的 lang/zh_CN.yml，LanguageManager 随后按 settings.yml 切换语言。
 * 缺失的键原样返回。
 */
public final class Lang {
    public static final String DEFAULT_LANG = "zh_CN";
    private static final Pattern HEX = Pattern.compile("&#([A-Fa-f0-9]{6})");
    /**
     * Volatile, so a map published by use or by the first lookup is seen whole by other threads;
     * it stays null until one of them runs.
     */
    private static volatile Map<String, String> messages;

    private Lang() {}

    public static String t(String key) {
        return colorize(raw(key));
    }

    public static String f(String key, Map<String, ?> vars) {
        String s = raw(key);
        if (vars != null) {
            for (Map.Entry<String, ?> e : vars.entrySet()) {
                // Placeholders are filled before colour translation, so colour codes inside the
                // values are translated too. A null value becomes the text "null".
                s = s.replace("{" + e.getKey() + "}", String.valueOf(e.getValue()));
            }
        }
        return colorize(s);
    }

    public static Map<String, String> map(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        // A trailing key without a value is dropped: map("a","1","b") yields {a=1}.
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], String.valueOf(kv[i + 1]));
        return m;
    }

    /** The template without colour translation, or the key when it is missing. */
    public static String raw(String key) {
        return messages().getOrDefault(key, key);
    }

    /** Replaces the messages; keys the given map lacks keep the bundled text. */
    static void use(Map<String, String> loaded) {
        Map<String, String> all = new HashMap<>(bundled(DEFAULT_LANG));
        // putAll runs second, so a loaded entry wins over the bundled entry with the same key.
        all.putAll(loaded);
        messages = Collections.unmodifiableMap(all);
    }

    private static Map<String, String> messages() {
        Map<String, String> m = messages;
        // Double-checked locking: the second null test inside the lock stops two first callers
        // from both reading the bundle.
        if (m == null) {
            synchronized (Lang.class) {
                if (messages == null) messages = Collections.unmodifiableMap(bundled(DEFAULT_LANG));
                m = messages;
            }
        }
        return m;
    }

    /** The language file packed in the plug-in jar, or an empty map if there is none. */
    static Map<String, String> bundled(String lang) {
        try (InputStream in = Lang.class.getClassLoader().getResourceAsStream("lang/" + lang + ".yml")) {
            if (in == null) return Collections.emptyMap();
            return read(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return Collections.emptyMap();
        }
    }

    static Map<String, String> read(YamlConfiguration yml) {
        Map<String, String> m = new HashMap<>();
        // Only top-level keys are read, through getKeys(false), and entries whose getString result
        // is null are skipped.
        for (String k : yml.getKeys(false)) {
            String v = yml.getString(k);
            if (v != null) m.put(k, v);
        }
        return m;
    }

    private static String colorize(String s) {
        Matcher m = HEX.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // Worked example: &#FF8800 becomes &x&F&F&8&8&0&0, which translateAlternateColorCodes
            // then turns into the section-sign hex sequence.
            StringBuilder rep = new StringBuilder("&x");
            for (char c : m.group(1).toCharArray()) rep.append('&').append(c);
            // quoteReplacement makes appendReplacement insert the built text literally.
            m.appendReplacement(sb, Matcher.quoteReplacement(rep.toString()));
        }
        m.appendTail(sb);
        return ChatColor.translateAlternateColorCodes('&', sb.toString());
    }
}
