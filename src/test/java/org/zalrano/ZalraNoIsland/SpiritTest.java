/*
 * Drives the /is spirit commands through console lines on a server started in a fresh temporary
 * folder, and checks each reply against the same Lang keys a player sees. The first test takes one
 * spirit through its whole course in order. It is refused without an island and below island level
 * 1, then summoned as a wither once level 1 is set. A second summon is refused by the one-slot
 * limit, a call brings the spirit to the owner and is then held by its cooldown, and a dismiss
 * ends it. The second test checks that a wither is found in the nether world within 45 ticks after
 * the owner takes a portal there.
 */
package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zalrano.ZalraNoIsland.StandIn.f;
import static org.zalrano.ZalraNoIsland.StandIn.t;

import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /is spirit summon, gui, call and dismiss, with the island level gate, slot limit and cooldown. */
class SpiritTest {
    @TempDir
    Path dir;

    /**
     * Searches only the world Steve is in at the moment of the call, so after a portal it looks in
     * the nether; gives null when no wither is there.
     */
    private static Entity wither(StandIn s) {
        return s.player("Steve").getWorld().getEntities().stream().filter(e -> e.getType() == EntityType.WITHER).findFirst().orElse(null);
    }

    @Test
    void summonGuiCallAndDismiss() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "join Alex");
            assertTrue(s.text("Alex /is spirit summon").contains(t("no-island")));
            Location home = s.island("Steve", "normal");
            assertTrue(s.text("Steve /is spirit summon").contains(f("spirit-need-island-level", "level", "1")));
            EffectsTest.setLevel(s, "Steve", 1);
            assertTrue(s.text("Steve /is spirit summon").contains(t("spirit-summoned")));
            assertEquals(1, s.player("Steve").getWorld().getEntities().stream().filter(e -> e.getType() == EntityType.WITHER).count());
            assertTrue(s.text("Steve /is spirit summon").contains(f("spirit-slot-limit", "limit", "1")));
            assertTrue(s.text("Steve /is spirit gui").contains("[Steve opens] " + t("gui-spirit-title")));

            // Call brings the spirit to where the owner stands, then waits out its cooldown.
            int x = home.getBlockX() + 5, y = home.getBlockY(), z = home.getBlockZ() + 5;
            s.run("close Steve", "tp Steve zalranoIslands " + x + " " + y + " " + z);
            assertTrue(s.text("Steve /is spirit call").contains(f("spirit-recalled-count", "count", "1")));
            assertEquals(x, wither(s).getLocation().getBlockX());
            assertEquals(z, wither(s).getLocation().getBlockZ());
            // The second call runs one tick after the first, with 14 seconds of cooldown still
            // left.
            assertTrue(s.text("Steve /is spirit call").contains(f("spirit-recall-cooldown", "sec", "14")));

            assertTrue(s.text("Steve /is spirit dismiss").contains(t("spirit-dismissed")));
            s.waitTicks(2);
            assertEquals(null, wither(s));
            assertTrue(s.text("Steve /is spirit dismiss").contains(t("spirit-dismiss-failed")));
        }
    }

    @Test
    void theSpiritFollowsItsOwnerToTheNetherIsland() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "op Steve");
            s.island("Steve", "normal");
            s.run("Steve /is admin setlevel Steve 3", "Steve /is spirit summon", "portal Steve nether");
            assertEquals("zalranoIslands_nether", s.player("Steve").getWorld().getName());
            s.waitTicks(45);
            assertTrue(wither(s) != null, s.text("entities zalranoIslands"));
        }
    }
}
