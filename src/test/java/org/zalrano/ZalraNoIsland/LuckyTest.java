package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zalrano.ZalraNoIsland.StandIn.t;

import java.nio.file.Path;
import java.util.Map;

import org.bukkit.ChatColor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zalrano.ZalraNoIsland.config.Lang;

/** /is lucky: a draw on the own island charges at once and pays a reward three seconds later. */
class LuckyTest {
    @TempDir
    Path dir;

    @Test
    void drawChargesThenPaysAndIsRefusedOffIslandOrWithoutMoney() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve");
            s.island("Steve", "normal");
            assertTrue(s.text("Steve /is lucky").contains("[Steve opens] " + t("gui-lucky-title")));
            assertTrue(s.text("click Steve 4").contains(t("lucky-drawing")));
            assertEquals(900.0, ShopTest.balance(s, "Steve"));
            // The text before the tier, e.g. "恭喜你抽中 ".
            String win = ChatColor.stripColor(Lang.f("lucky-win", Map.of("tier", "\u0001", "name", ""))).split("\u0001")[0];
            assertFalse(s.waitTicks(50).contains(win));
            assertTrue(s.waitTicks(15).contains("[Steve] " + win));

            s.run("close Steve", "tp Steve world 0 65 0", "Steve /is lucky");
            assertTrue(s.text("click Steve 4").contains(t("lucky-must-on-own-island")));
            s.run("close Steve", "Steve /is home", "money Steve 50", "Steve /is lucky");
            assertTrue(s.text("click Steve 4").contains(ChatColor.stripColor(Lang.f("not-enough-money", Map.of("amount", "100.00")))));
            assertEquals(50.0, ShopTest.balance(s, "Steve"));
        }
    }
}
