/*
 * Walks players onto a pasted island and checks what they may do there. A visitor's break,
 * container use, attack and bucket use are cancelled with a message until the owner allows them in
 * the /is per screen, while an op passes even with the defaults. The tests also cover the lock,
 * which keeps visitors out whether they arrive by an accepted teleport request or walk in from
 * outside. Island effects are given to the owner on entry and taken off after leaving. chest()
 * finds the chest near home that the container checks open.
 */
package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zalrano.ZalraNoIsland.StandIn.at;
import static org.zalrano.ZalraNoIsland.StandIn.t;

import java.nio.file.Path;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.database.DatabaseManager;

/** Entering an island (welcome, lock, effects) and what visitors may do there (AccessProtectionListener). */
class ProtectionTest {
    @TempDir
    Path dir;

    /**
     * Searches a 13 by 13 by 7 box around home (X and Z from -6 to 6, Y from -3 to 3) and returns
     * the first chest in loop order; the test fails if there is none.
     */
    private static Block chest(Location home) {
        for (int dx = -6; dx <= 6; dx++) for (int dz = -6; dz <= 6; dz++) for (int dy = -3; dy <= 3; dy++) {
            Block b = home.getBlock().getRelative(dx, dy, dz);
            if (b.getType() == Material.CHEST) return b;
        }
        throw new AssertionError("no chest near " + home);
    }

    @Test
    void visitorsMayBreakOpenAndHitOnlyWhenTheRulesAllow() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "join Alex");
            Location home = s.island("Steve", "normal");
            Block chest = chest(home);
            String open = "interact Alex " + chest.getX() + " " + chest.getY() + " " + chest.getZ();
            // The attack deals 1 damage, so an allowed hit leaves Steve at 19.
            String hit = "attack Alex " + s.player("Steve").getEntityId() + " 1";
            String enter = s.text("tp Alex zalranoIslands " + at(home, 1, 0, 1));
            // With no members, the members placeholder of the welcome tip shows -.
            assertTrue(enter.contains("[Alex] " + ChatColor.stripColor(Lang.f("visit-tip", Map.of("owner", "Steve", "members", "-")))), enter);

            // All four actions go into one text call, so their combined output is checked
            // together.
            String refused = s.text("break Alex " + at(home, 0, -1, 0), open, hit, "bucket Alex " + at(home, 1, 0, 1));
            assertTrue(refused.contains("[Alex bucket cancelled]"), refused);
            assertTrue(refused.contains("[Alex break cancelled]") && refused.contains("[Alex] " + t("visitor-block-blocked")), refused);
            assertTrue(refused.contains("[Alex interact cancelled]") && refused.contains("[Alex] " + t("visitor-container-blocked")), refused);
            assertTrue(refused.contains("[Alex] " + t("visitor-pvp-blocked")), refused);
            // The refused hit must leave Steve at full health of 20.
            assertEquals(20.0, s.player("Steve").getHealth());

            // Slots 19, 20 and 21 are the rules these checks need switched on; moving them in the
            // settings screen breaks this test.
            s.run("Steve /is per", "click Steve 19", "click Steve 20", "click Steve 21", "close Steve");
            String allowed = s.text("break Alex " + at(home, 0, -1, 0), open, hit, "bucket Alex " + at(home, 1, 0, 1));
            assertFalse(allowed.contains("cancelled") || allowed.contains("[Alex] " + t("visitor-pvp-blocked")), allowed);
            assertTrue(allowed.contains("[Alex opens]"), allowed);
            // The block under home must really be gone, not just left uncancelled.
            assertEquals(Material.AIR, home.getBlock().getRelative(0, -1, 0).getType());
            // One point of damage landed: 20 - 1 = 19.
            assertEquals(19.0, s.player("Steve").getHealth());
        }
    }

    @Test
    void bypassHoldersPassWhileTheRulesForbid() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            // Alex is op, and no rule is changed for him, yet every action below must go through.
            s.run("join Steve", "join Alex", "op Alex");
            Location home = s.island("Steve", "normal");
            Block chest = chest(home);
            String done = s.text("tp Alex zalranoIslands " + at(home, 1, 0, 1), "break Alex " + at(home, 0, -1, 0),
                    "interact Alex " + chest.getX() + " " + chest.getY() + " " + chest.getZ(), "attack Alex " + s.player("Steve").getEntityId() + " 1");
            assertFalse(done.contains("cancelled") || done.contains(t("visitor-pvp-blocked")), done);
            assertTrue(done.contains("[Alex opens]"), done);
            assertEquals(19.0, s.player("Steve").getHealth());
        }
    }

    @Test
    void aLockedIslandSendsVisitorsAwayOnFootAndByTeleport() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "join Bob", "join Alex", "op Alex");
            Location home = s.island("Steve", "normal");
            // Slot 28 on the settings screen locks the island.
            s.run("Steve /is per", "click Steve 28", "close Steve");

            // Bob asks to be teleported to Steve, who accepts: the lock still keeps him off.
            s.run("Bob /is", "click Bob 24", "click Bob 0");
            String tpa = s.text("Steve /is tpaaccept");
            assertTrue(tpa.contains("[Bob] " + t("island-locked-message")), tpa);
            // Accepting the request does not move Bob; he is still in the overworld.
            assertEquals("world", s.player("Bob").getWorld().getName());

            s.run("tp Bob zalranoIslands " + at(home, 300, 0, 0));
            // Moving from a point 300 blocks out to one 2 blocks from home is an entry, and the
            // lock must send Bob back to the overworld with the message.
            String walk = s.text("tp Bob zalranoIslands " + at(home, 300, 0, 0), "tp Bob zalranoIslands " + at(home, 2, 0, 0));
            assertTrue(walk.contains("[Bob] " + t("island-locked-message")), walk);
            assertEquals("world", s.player("Bob").getWorld().getName());

            // guyueisland.bypass.lock (op) walks in.
            s.run("tp Alex zalranoIslands " + at(home, 1, 0, 1));
            assertEquals(home.getWorld(), s.player("Alex").getWorld());
        }
    }

    @Test
    void membersGetTheIslandEffectsOnEntryAndLoseThemOnLeaving() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "op Steve");
            Location home = s.island("Steve", "normal");
            DatabaseManager db = s.plugin().getDatabaseManager();
            DatabaseManager.IslandEffects e = db.getIslandEffects(s.player("Steve").getUniqueId());
            // From the asserts below, health level 2 gives a max health of 24 (20 plus 4), and
            // speed level 1 gives a SPEED effect.
            e.healthLevel = 2;
            e.speedLevel = 1;
            db.saveIslandEffects(s.player("Steve").getUniqueId(), e);

            // Stepping from 300 blocks out onto the island counts as an entry and applies the
            // saved effects.
            s.run("tp Steve zalranoIslands " + at(home, 300, 0, 0), "tp Steve zalranoIslands " + at(home, 1, 0, 0));
            assertEquals(24.0, s.player("Steve").getMaxHealth());
            assertTrue(s.text("status Steve").contains("SPEED"));
            // Steps within 2 s of the last refresh keep them; the 5 s refresher takes them off.
            s.run("tp Steve zalranoIslands " + at(home, 300, 0, 0), "wait 100");
            assertFalse(s.text("status Steve").contains("SPEED"));
        }
    }
}
