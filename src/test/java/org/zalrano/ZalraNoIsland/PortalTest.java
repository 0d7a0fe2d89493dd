/*
 * Drives a scripted server through portal use. A pasted island's portals are refused until an
 * admin raises the island level far enough, and then they lead to the same spot in the nether and
 * end island worlds. A player with no island gets no travel at all. refusal() builds the expected
 * refusal text from the same language entry the plugin sends, with colour removed so it matches
 * the plain captured output.
 */
package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zalrano.ZalraNoIsland.config.Lang;

class PortalTest {
    @TempDir
    Path dir;

    @Test
    void portalsLeadFromTheSetLevelToThePastedIslandsAndBack() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "join Alex", "op Steve");
            Location home = s.island("Steve", "normal");
            String gate = s.text("portal Steve nether");
            // At level 0 the nether asks for level 2, so the message must carry both numbers and
            // no travel may happen.
            assertTrue(gate.contains(refusal(0, 2)) && gate.contains("[Steve portal: no travel]"), gate);

            s.run("Steve /is admin setlevel Steve 3", "portal Steve nether");
            Location there = s.player("Steve").getLocation();
            assertEquals("zalranoIslands_nether", there.getWorld().getName());
            // The nether arrival must lie within 4 blocks of home on X and Z, so each world's
            // island sits at the same coordinates.
            assertTrue(Math.abs(there.getX() - home.getX()) <= 4 && Math.abs(there.getZ() - home.getZ()) <= 4, there.toString());
            String ground = s.text("block zalranoIslands_nether " + there.getBlockX() + " " + (there.getBlockY() - 1) + " " + there.getBlockZ());
            // The block under the arrival point must not be air, so the player lands on a pasted
            // nether island and not in the void.
            assertFalse(ground.contains("[block] AIR"), ground);

            s.run("portal Steve nether");
            // Using the portal again from the nether must return to the exact home block.
            assertEquals(home.getBlock(), s.player("Steve").getLocation().getBlock());
            String end = s.text("portal Steve end");
            // Level 3 is enough for the nether but not the end, which asks for 5.
            assertTrue(end.contains(refusal(3, 5)), end);
            s.run("Steve /is admin setlevel Steve 5", "portal Steve end");
            assertEquals("zalranoIslands_end", s.player("Steve").getWorld().getName());

            // Without an island of one's own (or as member) no portal leads anywhere.
            String none = s.text("tp Alex zalranoIslands " + home.getX() + " " + home.getY() + " " + home.getZ(), "portal Alex nether");
            assertTrue(none.contains("[Alex] " + ChatColor.stripColor(Lang.t("no-island"))) && none.contains("[Alex portal: no travel]"), none);
        }
    }

    /**
     * Fills the level and required placeholders with the given numbers and strips colour codes so
     * the text matches captured output.
     */
    private static String refusal(int level, int required) {
        return ChatColor.stripColor(Lang.f("portal-level-required", Lang.map("level", String.valueOf(level), "required", String.valueOf(required))));
    }
}
