/*
 * Drives the profession and talent screens through clicks. Choosing fighter from the main menu
 * stores it in the database, a second choice is refused, and the same menu slot then opens the
 * talents screen. Talent upgrades are checked against the island level and the balance. Money is
 * read through ShopTest.balance and levels are set through EffectsTest.setLevel, so these checks
 * depend on those helpers.
 */
package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zalrano.ZalraNoIsland.StandIn.f;
import static org.zalrano.ZalraNoIsland.StandIn.t;

import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Professions are chosen once (/is prof or the main menu's slot 25); talents cost money and need island levels. */
class ProfessionTest {
    @TempDir
    Path dir;

    /** The slot of the talent node with that key on the open talents screen. */
    private static int node(StandIn s, String key) {
        Inventory inv = s.player("Steve").getOpenInventory().getTopInventory();
        for (int i = 0; i < inv.getSize(); i++) if (inv.getItem(i) != null && key.equals(inv.getItem(i).getItemMeta().getLocalizedName())) return i;
        throw new AssertionError("no node " + key + ":\n" + s.text("inv Steve"));
    }

    @Test
    void mainMenuChoosesOnceThenOpensTalents() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "Steve /is");
            assertTrue(s.text("click Steve 25").contains("[Steve opens] " + t("gui-prof-title")));
            assertTrue(s.text("click Steve 10").contains(f("prof-chosen-success", "prof", t("prof-fighter"))));
            // The database stores the key fighter, not the translated name shown in the success
            // message.
            assertEquals("fighter", s.plugin().getDatabaseManager().getPlayerProfession(s.player("Steve").getUniqueId()));
            String again = s.text("Steve /is prof");
            // The refusal names the stored key, and no screen may open.
            assertTrue(again.contains(f("prof-already-chosen", "prof", "fighter")) && !again.contains("opens"), again);
            s.run("Steve /is");
            assertTrue(s.text("click Steve 25").contains("[Steve opens] " + t("gui-talents-title")));
        }
    }

    @Test
    void talentUpgradeNeedsIslandLevelAndMoney() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve");
            s.island("Steve", "normal");
            UUID id = s.player("Steve").getUniqueId();
            s.run("Steve /is prof", "click Steve 10", "Steve /is talents");
            // melee_damage level 1 costs 200 and needs island level 1.
            assertTrue(s.text("click Steve " + node(s, "melee_damage")).contains(f("talent-need-island-level", "level", "1")));
            // The refused click took nothing from the 1000 starting balance.
            assertEquals(1000.0, ShopTest.balance(s, "Steve"));
            EffectsTest.setLevel(s, "Steve", 1);
            assertTrue(s.text("click Steve " + node(s, "melee_damage")).contains(t("upgrade-success")));
            // 1000 minus the 200 cost leaves 800, and the stored level becomes 1.
            assertEquals(800.0, ShopTest.balance(s, "Steve"));
            assertEquals(1, s.plugin().getDatabaseManager().getPlayerTalents(id).get("melee_damage"));
            // Level 2 needs island level 2.
            assertTrue(s.text("click Steve " + node(s, "melee_damage")).contains(f("talent-need-island-level", "level", "2")));
            s.run("money Steve 100");
            // With only 100 left, the crit node's 300.00 price is refused, and both the balance
            // and the talents stay unchanged.
            assertTrue(s.text("click Steve " + node(s, "crit")).contains(f("not-enough-money", "amount", "300.00")));
            assertEquals(100.0, ShopTest.balance(s, "Steve"));
            // A talent that was never bought has no entry in the map, not a level of zero.
            assertEquals(null, s.plugin().getDatabaseManager().getPlayerTalents(id).get("crit"));
        }
    }
}
