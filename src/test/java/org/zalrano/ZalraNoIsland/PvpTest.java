/*
 * Covers queueing through the PvP screen and through the own and gen modes, the entry fee, and
 * leaving with /pvp quit. It also covers surrender through /is pvp quit, which pays the bet to the
 * winner and gives back the inventories, and the refusal when every arena is taken. Each check
 * tells the overworld from an arena by the current world name that world() returns.
 */
package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zalrano.ZalraNoIsland.StandIn.f;
import static org.zalrano.ZalraNoIsland.StandIn.t;

import java.nio.file.Path;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /is pvp queues two players into a match in a PvP world; /pvp quit leaves, /is pvp quit surrenders. */
class PvpTest {
    @TempDir
    Path dir;

    private static String world(StandIn s, String name) { return s.player(name).getWorld().getName(); }

    @Test
    void screenQueuesTwoPlayersIntoAMatchAndPvpQuitLeaves() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "join Alex");
            assertTrue(s.text("Steve /pvp quit").contains(t("pvp-not-in-world")));
            assertTrue(s.text("Steve /is pvp").contains("[Steve opens] " + t("gui-pvp-title")));
            // Slot 11 queues Steve, but alone he stays in the overworld until Alex queues.
            s.run("click Steve 11");
            assertEquals("world", world(s, "Steve"));
            s.run("Alex /is pvp own");
            assertTrue(world(s, "Steve").startsWith("zalranoPvP_"), world(s, "Steve"));
            assertEquals(world(s, "Steve"), world(s, "Alex"));
            // Each player paid 100 to enter: 1000 - 100 = 900.
            assertEquals(900.0, ShopTest.balance(s, "Steve"));
            assertEquals(900.0, ShopTest.balance(s, "Alex"));

            assertTrue(s.text("Steve /pvp quit").contains(t("pvp-quit-success")));
            assertEquals("world", world(s, "Steve"));
            // Only the player who quit leaves; the opponent stays in the arena.
            assertTrue(world(s, "Alex").startsWith("zalranoPvP_"));
        }
    }

    @Test
    void surrenderPaysTheBetsToTheWinnerAndGivesBackTheInventories() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "join Alex", "give Alex DIRT 3", "Alex /is pvp gen", "Steve /is pvp gen");
            assertTrue(s.player("Alex").getInventory().contains(Material.IRON_SWORD));
            // In gen mode Alex gets a kit with an iron sword, and his own dirt is taken out of the
            // inventory for the match.
            assertFalse(s.player("Alex").getInventory().contains(Material.DIRT));
            String out = s.text("Alex /is pvp quit");
            assertTrue(out.contains(f("pvp-bonus-arrived", "amount2", "200.00")), out);
            assertFalse(s.player("Alex").isInvulnerable());
            // Each player paid 100 to enter, and the surrender sends the 200 bonus to Steve: 1000
            // - 100 + 200 = 1100, while Alex keeps 900.
            assertEquals(1100.0, ShopTest.balance(s, "Steve"));
            assertEquals(900.0, ShopTest.balance(s, "Alex"));
            assertEquals("world", world(s, "Alex"));
            // The surrendering player gets his own three dirt back.
            assertTrue(s.player("Alex").getInventory().contains(Material.DIRT, 3));
            // The winner is sent home 65 ticks later, and without the kit sword.
            s.waitTicks(65);
            assertEquals("world", world(s, "Steve"));
            assertFalse(s.player("Steve").getInventory().contains(Material.IRON_SWORD));
        }
    }

    @Test
    void aThirdPairFindsNoArenaWhileBothAreBusy() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            // P1 to P4 fill two arenas and P5 waits in the queue, so P6 would form a third pair
            // with no arena free.
            s.run("join P1", "join P2", "join P3", "join P4", "join P5", "join P6",
                "P1 /is pvp own", "P2 /is pvp own", "P3 /is pvp own", "P4 /is pvp own", "P5 /is pvp own");
            assertTrue(s.text("P6 /is pvp own").contains(t("pvp-no-arena")));
            assertEquals("world", world(s, "P6"));
            // The refusal must leave the first match's players in place.
            assertTrue(s.plugin().getPluginRegister().getPvpManager().getInstances().get(0).players.contains(s.player("P1").getUniqueId()));
        }
    }
}
