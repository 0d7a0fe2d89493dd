/*
 * Checks a bet match in which both players queue with their own gear. A killing blow ends the
 * match, pays the winner, sends both home and counts the kill. A player who quits is taken out of
 * both the match and the queue. The arena also follows the fall damage and death drop switches in
 * PVP.yml after a reload.
 */
package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zalrano.ZalraNoIsland.StandIn.t;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zalrano.ZalraNoIsland.config.Lang;

class PvpMatchTest {
    @TempDir
    Path dir;

    @Test
    void aKillEndsTheMatchWithTheKillerAsWinner() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "join Alex", "money Steve 500", "money Alex 500", "Steve /is pvp own", "Alex /is pvp own");
            // Two players queued, so the pair starts in the first PvP world.
            assertEquals("zalranoPvP_1", s.player("Alex").getWorld().getName());
            String kill = "attack Steve " + s.player("Alex").getEntityId() + " 100";
            s.run(kill);
            // At this point a 100-point hit leaves Alex at full 20 health; the same hit only ends
            // the match after the 420-tick wait.
            assertEquals(20.0, s.player("Alex").getHealth());

            s.waitTicks(420);
            String end = s.text(kill);
            assertTrue(end.contains("[broadcast] " + ChatColor.stripColor(Lang.f("pvp-win-broadcast", Lang.map("winner", "Steve", "loser", "Alex")))
                    .replace("{tail}", "")), end);
            assertTrue(s.text("Steve /is pvp quit").contains(t("pvp-not-in-match")));
            // Each player had 500 and the stake is 100: the winner ends at 600 and the loser at
            // 400.
            assertTrue(s.text("money Steve", "money Alex").contains("[money] Steve 600.0\n[money] Alex 400.0"));
            // After 80 more ticks the winner must be back in the overworld.
            s.waitTicks(80);
            assertEquals("world", s.player("Steve").getWorld().getName());
            String stats = s.text("Steve /is pvp", "inv Steve");
            assertTrue(stats.contains(ChatColor.stripColor(Lang.f("gui-pvp-stats-kills", Lang.map("kills", "1")))), stats);
        }
    }

    @Test
    void quittingLeavesTheMatchAndTheQueue() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "join Alex", "join Bob", "Steve /is pvp own", "Alex /is pvp own", "quit Alex", "join Alex");
            assertEquals("world", s.player("Alex").getWorld().getName());
            assertFalse(s.player("Alex").isInvulnerable());
            // Alex's UUID must be gone from the first instance's player set after rejoining.
            assertFalse(s.plugin().getPluginRegister().getPvpManager().getInstances().get(0).players.contains(s.player("Alex").getUniqueId()));

            // Bob queues alone and then quits, so Alex queuing afterwards must not be paired with
            // Bob and stays in the overworld.
            s.run("Bob /is pvp own", "quit Bob", "join Bob", "Alex /is pvp own");
            assertEquals("world", s.player("Alex").getWorld().getName());
        }
    }

    @Test
    void theArenaFollowsFallDamageAndDeathDropFromTheConfig() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "tp Steve zalranoPvP_2 0.5 61 0.5", "damage Steve FALL 5");
            // Fall damage applies at first: 20 - 5 = 15.
            assertEquals(15.0, s.player("Steve").getHealth());

            Path pvp = dir.resolve("plugins/ZalraNoIsland/PVP.yml");
            // Plain text replaces, so both keys must appear in PVP.yml exactly as written for the
            // switch to take effect.
            Files.writeString(pvp, Files.readString(pvp).replace("fallDamage: true", "fallDamage: false").replace("death_drop: true", "death_drop: false"));
            s.plugin().getPluginRegister().getPvpConfig().reload();
            s.run("damage Steve FALL 5", "give Steve DIAMOND 2");
            assertEquals(15.0, s.player("Steve").getHealth());
            s.run("die Steve");
            assertTrue(s.player("Steve").getInventory().contains(Material.DIAMOND, 2));
            // With death drop off, the diamonds stay in the inventory and no item lies in the
            // arena world.
            assertFalse(s.text("entities zalranoPvP_2").contains("ITEM"));
        }
    }
}
