/*
 * Checks two visitor rules on Steve's island, each toggled from the /is per screen. Alex may
 * neither ride nor hit a boat until slot 23 is clicked, while Steve rides from the start. After
 * slot 24 is clicked, items dropped on the island stay away from Alex and go to Steve.
 */
package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zalrano.ZalraNoIsland.config.Lang;

class VisitorItemsTest {
    @TempDir
    Path dir;

    @Test
    void visitorsMayNotUseVehiclesUntilTheRuleAllowsIt() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "join Alex");
            Location home = s.island("Steve", "normal");
            int x = home.getBlockX(), y = home.getBlockY(), z = home.getBlockZ();
            // Alex stands one block east of the boat.
            s.run("tp Alex zalranoIslands " + (x + 3) + " " + y + " " + z, "spawn zalranoIslands " + (x + 2) + " " + y + " " + z + " BOAT");
            int boat = s.entityId("zalranoIslands", EntityType.BOAT);
            String refused = s.text("ride Alex " + boat, "hit Alex " + boat);
            assertTrue(refused.contains("[Alex ride cancelled]") && refused.contains("[Alex hit cancelled]")
                    && refused.contains("[Alex] " + ChatColor.stripColor(Lang.t("visitor-vehicle-blocked"))), refused);
            assertTrue(s.text("ride Steve " + boat).contains("[Steve rides #" + boat + "]"));

            s.run("Steve /is per", "click Steve 23");
            assertTrue(s.text("ride Alex " + boat).contains("[Alex rides #" + boat + "]"));
        }
    }

    @Test
    void pickupProtectionKeepsIslandItemsFromVisitors() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "join Alex");
            Location home = s.island("Steve", "normal");
            int x = home.getBlockX() + 4, y = home.getBlockY(), z = home.getBlockZ();
            String dropAtAlex = "break Steve " + x + " " + y + " " + z;
            // Alex stands at the centre of the block Steve breaks, so its dirt drops on him and he
            // picks it up while protection is off.
            s.run("tp Alex zalranoIslands " + (x + 0.5) + " " + y + " " + (z + 0.5), "place Steve " + x + " " + y + " " + z + " DIRT", dropAtAlex);
            assertTrue(s.player("Alex").getInventory().contains(Material.DIRT));

            s.run("Steve /is per", "click Steve 24", "close Steve", "place Steve " + x + " " + y + " " + z + " DIRT", dropAtAlex, "wait 5");
            // Alex still holds only the dirt from the first break, so he did not pick up the
            // second even after five ticks.
            assertTrue(s.player("Alex").getInventory().contains(Material.DIRT, 1) && !s.player("Alex").getInventory().contains(Material.DIRT, 2));
            s.run("tp Steve zalranoIslands " + (x + 0.5) + " " + y + " " + (z + 1.5));
            assertTrue(s.player("Steve").getInventory().contains(Material.DIRT));
            // No item entity is left once Steve, within a block of the drop, has taken it.
            assertFalse(s.text("entities zalranoIslands").contains("ITEM"));
        }
    }
}
