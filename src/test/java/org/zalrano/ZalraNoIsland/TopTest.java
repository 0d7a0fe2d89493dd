/*
 * Gives Alex a higher level and Steve more money, then checks that /is top lists Alex first on the
 * level tab and, after a click on slot 46, Steve first on the wealth tab.
 */
package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zalrano.ZalraNoIsland.StandIn.t;

import java.nio.file.Path;

import org.bukkit.ChatColor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zalrano.ZalraNoIsland.config.Lang;

/** /is top ranks the islands by level, and its other tab by the money of owner and members. */
class TopTest {
    @TempDir
    Path dir;

    @Test
    void ranksByLevelThenByWealth() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "join Alex");
            s.island("Steve", "normal");
            s.island("Alex", "normal");
            // Alex at level 3 outranks Steve's new island.
            EffectsTest.setLevel(s, "Alex", 3);
            s.run("money Steve 5000", "money Alex 10");
            assertTrue(s.text("Steve /is top").contains("[Steve opens] " + t("gui-leaderboard-title-level") + " #1"));
            String level = s.text("inv Steve");
            // Each head's name carries its rank, and slot 0 holds the first.
            assertTrue(level.contains("0: PLAYER_HEAD x1 \"#1 Alex\"") && level.contains("1: PLAYER_HEAD x1 \"#2 Steve\""), level);
            assertTrue(s.text("click Steve 46").contains("[Steve opens] " + t("gui-leaderboard-title-wealth") + " #1"));
            String wealth = s.text("inv Steve");
            // Wealth is shown with two decimals, so 5000 reads as 5000.00 in the head's text.
            assertTrue(wealth.contains("0: PLAYER_HEAD x1 \"#1 Steve\" [" + ChatColor.stripColor(Lang.f("gui-rank-total-wealth", Lang.map("amount", "5000.00")))), wealth);
            assertTrue(wealth.contains("1: PLAYER_HEAD x1 \"#2 Alex\""), wealth);
        }
    }
}
