/*
 * Checks that dying on the island world keeps the inventory and drops nothing, while dying in the
 * main world drops the items as one entity.
 */
package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeepInventoryTest {
    @TempDir
    Path dir;

    @Test
    void deathOnTheIslandKeepsTheItemsAndElsewhereDropsThem() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve");
            s.island("Steve", "normal");
            s.run("give Steve DIAMOND 3", "die Steve");
            assertTrue(s.player("Steve").getInventory().contains(Material.DIAMOND, 3));
            // No dropped item may exist in the island world.
            assertFalse(Bukkit.getWorld("zalranoIslands").getEntities().stream().anyMatch(e -> e.getType() == EntityType.DROPPED_ITEM));

            // Respawn first, then die again in the main world.
            s.run("respawn Steve", "tp Steve world 0 100 0", "die Steve");
            assertFalse(s.player("Steve").getInventory().contains(Material.DIAMOND));
            // The three diamonds drop as one item entity.
            assertEquals(1, Bukkit.getWorld("world").getEntities().stream().filter(e -> e.getType() == EntityType.DROPPED_ITEM).count());
        }
    }
}
