/*
 * Checks through the StandIn that an island is fenced by a stained-glass wall 96 blocks from home,
 * that stepping past it pulls the player back unless they hold the bypass, and that the wall
 * colour follows the island settings screen. Each test builds its own StandIn over the JUnit
 * temporary directory and closes it at the end through try-with-resources. Wall blocks are found
 * with the column scan below, and every wall check here comes after a teleport of a player onto
 * the island.
 */
package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zalrano.ZalraNoIsland.StandIn.at;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zalrano.ZalraNoIsland.config.Lang;

/** The glass wall on the island boundary (96 blocks), its colour, and the pull-back (BarrierListener, BarrierSettingsGUI). */
class BarrierTest {
    /**
     * A fresh directory for each test, handed to that test's StandIn.
     */
    @TempDir
    Path dir;

    /** The lowest wall block in the column, or fails. */
    private static Block wall(Location home, int dx, int dz) {
        // Scans 21 heights, from 10 below to 10 above the home block, bottom first, so the first
        // match is the lowest glass block; a wall whose base lies outside that band makes the
        // helper throw.
        for (int dy = -10; dy <= 10; dy++) {
            Block b = home.getBlock().getRelative(dx, dy, dz);
            // Any colour matches through the name suffix, so the same helper also serves the
            // coloured walls of the settings test.
            if (b.getType().name().endsWith("_STAINED_GLASS")) return b;
        }
        throw new AssertionError("no wall at " + dx + " " + dz);
    }

    @Test
    void theWallStandsAndWalkingPastItPullsBack() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve");
            Location home = s.island("Steve", "normal");
            s.run("tp Steve zalranoIslands " + at(home, 1, 0, 0));
            // The wall is found both at x +96 and at x -40, z -96, so it runs along both axes, and
            // both spots start out white.
            Block wall = wall(home, 96, 0);
            assertEquals(Material.WHITE_STAINED_GLASS, wall.getType());
            assertEquals(Material.WHITE_STAINED_GLASS, wall(home, -40, -96).getType());
            // Breaking a wall block is cancelled, and the output reports it under the player's
            // name.
            assertTrue(s.text("break Steve " + wall.getX() + " " + wall.getY() + " " + wall.getZ()).contains("[Steve break cancelled]"));

            // The step from 96 to 97 crosses the wall, and one tick later the player is back at
            // home x + 96, where the step began.
            s.run("tp Steve zalranoIslands " + at(home, 96, 0, 0), "tp Steve zalranoIslands " + at(home, 97, 0, 0), "wait 1");
            assertEquals(home.getBlockX() + 96, s.player("Steve").getLocation().getBlockX());

            // guyueisland.boundary.bypass (op) walks on.
            s.run("op Steve", "tp Steve zalranoIslands " + at(home, 98, 0, 0), "wait 1");
            // With op, the same kind of step to 98 still holds after a tick.
            assertEquals(home.getBlockX() + 98, s.player("Steve").getLocation().getBlockX());

            // A teleport out of the island into the same world is refused without the bypass node.
            s.run("perm Steve guyueisland.boundary.bypass false", "Steve /is home", "Steve /is admin tpworld zalranoIslands", "wait 1");
            assertTrue(s.player("Steve").getLocation().distance(home) < 3, s.player("Steve").getLocation().toString());
        }
    }

    @Test
    void onlyTheWallIsKeptAndItSparesWhatStandsInItsWay() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "join Alex");
            Location home = s.island("Steve", "normal");
            // Stained glass elsewhere is building glass.
            s.run("tp Alex world 5 64 5");
            // Both outputs come back as one text, so neither the placement nor the break may be
            // cancelled.
            assertTrue(!s.text("place Alex 5 64 6 RED_STAINED_GLASS", "break Alex 5 64 6").contains("cancelled"));
            // A chest where the wall's base comes once the island grows higher is left standing.
            s.run("place Steve " + at(home, 1, 8, 1) + " STONE", "place Steve " + at(home, 96, 8, 0) + " CHEST", "tp Steve zalranoIslands " + at(home, 2, 0, 0));
            assertEquals(Material.CHEST, home.getBlock().getRelative(96, 8, 0).getType());
            // Arriving from another world outside the wall, then stepping in and out, pulls back to the island.
            s.run("tp Alex zalranoIslands " + at(home, 98, 0, 0), "tp Alex zalranoIslands " + at(home, 96, 0, 0), "tp Alex zalranoIslands " + at(home, 97, 0, 0), "wait 1");
            assertTrue(s.player("Alex").getLocation().distance(home) < 5, s.player("Alex").getLocation().toString());
        }
    }

    @Test
    void theColourChosenInSettingsColoursTheWall() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve");
            Location home = s.island("Steve", "normal");
            s.run("Steve /is settings", "click Steve 11");
            // Slot 11 is clicked twice, and the output of the second click must carry the message
            // that the colour was set to RED.
            String set = s.text("click Steve 11", "close Steve");
            assertTrue(set.contains("[Steve] " + ChatColor.stripColor(Lang.f("gui-barrier-set-color", Map.of("color", "RED")))), set);
            s.run("tp Steve zalranoIslands " + at(home, 1, 0, 0));
            // Three blocks up the column at z 5 must all be red, so the colour covers the wall's
            // height and not only its base.
            for (int dy = 0; dy < 3; dy++) assertEquals(Material.RED_STAINED_GLASS, wall(home, 96, 5).getRelative(0, dy, 0).getType());
            // Slot 15 after slot 11 picks a setting whose wall is not a single colour: ten columns
            // at z 0 to 9, each two blocks up, must give more than one material.
            s.run("Steve /is settings", "click Steve 11", "click Steve 15", "close Steve", "tp Steve zalranoIslands " + at(home, 2, 0, 0));
            Set<Material> colours = new HashSet<>();
            for (int dz = 0; dz < 10; dz++) colours.add(wall(home, 96, dz).getRelative(0, 2, 0).getType());
            assertTrue(colours.size() > 1, colours.toString());
        }
    }
}
