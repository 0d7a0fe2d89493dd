/*
 * Checks that messages come from the language file through Lang. One test runs many screens and
 * scans the whole log for any word that is a key of the bundled zh_CN file. The others call Lang
 * directly for placeholder filling, colour translation, and a language chosen in settings.yml that
 * falls back to zh_CN for each key it lacks.
 */
package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zalrano.ZalraNoIsland.config.Lang;

/** Messages come from the language file: no bare key shows, and Lang fills and colours them as callers need. */
class LangTest {
    @TempDir
    Path dir;

    @Test
    void noBareKeyInChatScreensOrLog() throws Exception {
        // Only top-level keys of the bundled zh_CN file are collected.
        Set<String> keys = YamlConfiguration.loadConfiguration(new InputStreamReader(
                getClass().getResourceAsStream("/lang/zh_CN.yml"), StandardCharsets.UTF_8)).getKeys(false);
        String out;
        try (StandIn s = new StandIn(dir)) {
            // Walks the main menu, help, the create screen, an island build, and the admin
            // screens, so many messages get printed.
            s.run("join Steve", "Steve /is", "inv Steve", "Steve /is help", "Steve /is create", "inv Steve",
                    "click Steve 11", "wait 40", "Steve /is", "inv Steve", "op Steve", "Steve /is admin", "Steve /is admin gui", "inv Steve");
            // Closed before all() so the log is complete.
            s.close();
            out = s.all();
        }
        // Matches lowercase words joined by hyphens, such as "no-island"; only matches that are
        // real keys count as bare.
        Matcher m = Pattern.compile("[a-z0-9]+(-[a-z0-9]+)+").matcher(out);
        Set<String> bare = m.results().map(r -> r.group()).filter(keys::contains).collect(Collectors.toSet());
        assertEquals(Set.of(), bare, out);
    }

    @Test
    void fillsPlaceholdersLeavesOthersAndTranslatesColours() {
        // An unknown key comes back as the key itself from both t and raw.
        assertEquals("no-such-key", Lang.t("no-such-key"));
        assertEquals("no-such-key", Lang.raw("no-such-key"));
        // PvpManager fills {tail} after f has filled the rest.
        String win = Lang.raw("pvp-win-broadcast");
        assertTrue(win.contains("{winner}") && win.contains("{tail}"), win);
        String filled = Lang.f("pvp-win-broadcast", Lang.map("winner", "Steve", "loser", "Alex"));
        assertTrue(filled.contains("Steve") && filled.contains("Alex") && filled.contains("{tail}"), filled);
        // f translates the & codes into § codes, while raw keeps the & codes.
        assertTrue(filled.contains("§") && !filled.contains("&"), filled);
        assertTrue(win.contains("&"), win);
        assertEquals(Map.of("a", "1", "b", "2"), Map.copyOf(Lang.map("a", "1", "b", "2")));
    }

    @Test
    void languageFollowsSettingsAndFallsBackPerKey() throws Exception {
        Path data = Files.createDirectories(dir.resolve("plugins/ZalraNoIsland/lang"));
        // settings.yml chooses xx_XX, whose file holds only help-title.
        Files.writeString(data.getParent().resolve("settings.yml"), "lang: xx_XX\n");
        Files.writeString(data.resolve("xx_XX.yml"), "help-title: \"&#FF8800Help\"\n");
        try (StandIn s = new StandIn(dir)) {
            // The hex form &#FF8800 becomes §x followed by §-prefixed digits.
            assertEquals("§x§f§f§8§8§0§0Help", Lang.t("help-title"));
            assertTrue(s.text("join Steve", "Steve /is help").contains("[Steve] Help"));
            // help-line-1, missing from xx_XX, falls back to the bundled zh_CN text.
            assertEquals(Lang.raw("help-line-1"), YamlConfiguration.loadConfiguration(new InputStreamReader(
                    getClass().getResourceAsStream("/lang/zh_CN.yml"), StandardCharsets.UTF_8)).getString("help-line-1"));
        }
    }
}
