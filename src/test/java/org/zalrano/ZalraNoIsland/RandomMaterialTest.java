/*
 * Checks that breaking placed stone on an island yields at least one extra item on top of the
 * block's own drop, while elsewhere only the single cobblestone drop arrives. count() sums the
 * stack amounts over Steve's whole inventory, so the checks compare totals from before and after
 * each break.
 */
package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RandomMaterialTest {
    @TempDir
    Path dir;

    @Test
    void breakingStoneOnAnIslandGivesARandomMaterialBesideTheDrop() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve");
            Location home = s.island("Steve", "normal");
            String at = (home.getBlockX() + 1) + " " + home.getBlockY() + " " + home.getBlockZ();
            int before = count(s);
            s.run("place Steve " + at + " STONE", "break Steve " + at, "wait 2");
            // At least 2 more items: the cobblestone plus one or more random materials.
            assertTrue(count(s) >= before + 2, s.text("items Steve"));

            // Outside the islands only the block's own drop.
            s.run("tp Steve world 0.5 100 0.5");
            before = count(s);
            s.run("place Steve 1 100 0 STONE", "break Steve 1 100 0", "wait 2");
            // Outside the island world exactly one item arrives.
            assertEquals(before + 1, count(s));
            assertTrue(s.player("Steve").getInventory().contains(Material.COBBLESTONE));
        }
    }

    private static int count(StandIn s) {
        return Arrays.stream(s.player("Steve").getInventory().getContents()).filter(Objects::nonNull).mapToInt(ItemStack::getAmount).sum();
    }
}
