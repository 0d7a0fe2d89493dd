/*
 * Checks island exp: what breaking blocks and the extra activities earn, who earns it, and how a
 * level-up waits for its own boss before paying money and items. Exp and level are read from the
 * owner's stored island, and balances from the money command's output. Bosses are beaten through
 * beatBoss, and configuration changes are made by editing island-level.yml and then running the
 * admin reload.
 */
package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zalrano.ZalraNoIsland.StandIn.at;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.database.PlayerIslandData;

/** Island exp from breaking blocks and the extras, level-ups gated by the bosses, and their rewards (IslandLevelListener, IslandExpExtraListener, IslandLevelManager). */
class IslandExpTest {
    @TempDir
    Path dir;

    /**
     * The chat line for an exp gain with colour codes stripped, for matching against the StandIn's
     * output.
     */
    private static String gained(int exp) { return ChatColor.stripColor(Lang.f("level-exp-gained", Map.of("exp", String.valueOf(exp)))); }

    /**
     * Looks up the owner's island in the database on each call, so each assertion reads what is
     * saved at that moment.
     */
    private static PlayerIslandData island(StandIn s, String owner) { return s.plugin().getDatabaseManager().getPlayerIsland(s.player(owner).getUniqueId()); }

    /**
     * Starts the level's fight and deals 1000 damage to the entity of the boss type found in the
     * islands world.
     */
    private static void beatBoss(StandIn s, int level, EntityType type) {
        s.run("Steve /is boss start " + level);
        s.run("attack Steve " + s.entityId("zalranoIslands", type) + " 1000");
    }

    @Test
    void breakingCobblestoneRaisesExpUntilALevelUpPaysItsReward() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve");
            Location home = s.island("Steve", "normal");
            String cobble = at(home, 1, 0, 2);
            s.run("place Steve " + cobble + " COBBLESTONE");
            assertTrue(s.text("break Steve " + cobble).contains("[Steve] " + gained(1)));
            // Level 1 waits for boss 1.
            assertEquals(3, island(s, "Steve").getIslandExp());
            assertEquals(0, island(s, "Steve").getIslandLevel());

            // Beating boss 1 raises the level at once, so the 3 exp already suffice for level 1.
            beatBoss(s, 1, EntityType.ZOMBIE);
            assertEquals(1, island(s, "Steve").getIslandLevel());
            beatBoss(s, 2, EntityType.IRON_GOLEM);
            // The balance is read after boss 2 so that only the level-up reward is measured.
            double before = balance(s);
            String out = "";
            // Earns exp one place-and-break at a time until the level-up message shows, for at
            // most 30 rounds, so a level-up that never comes ends in the failing checks below.
            for (int i = 0; i < 30 && !out.contains(ChatColor.stripColor(Lang.f("level-up", Map.of("message", "")))); i++) {
                out = s.text("place Steve " + cobble + " COBBLESTONE", "break Steve " + cobble);
            }
            assertEquals(2, island(s, "Steve").getIslandLevel());
            // Level 2 pays 200 money and at least four diamonds.
            assertTrue(out.contains(ChatColor.stripColor(Lang.f("level-reward-money", Map.of("money", "200.0")))), out);
            assertEquals(before + 200, balance(s));
            assertTrue(s.player("Steve").getInventory().contains(Material.DIAMOND, 4));
        }
    }

    @Test
    void eachLevelWaitsForItsOwnBossAndPaysItsOwnReward() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "op Steve");
            s.island("Steve", "normal");
            // With both thresholds passed, only the bosses hold the level back.
            s.run("Steve /is admin addexp Steve 30"); // past the thresholds of levels 1 and 2
            double before = balance(s);
            s.run("Steve /is boss start 1");
            String out = s.text("attack Steve " + s.entityId("zalranoIslands", EntityType.ZOMBIE) + " 1000");
            assertEquals(1, island(s, "Steve").getIslandLevel());
            // Beating boss 1 lifts the island by one level only and pays level 1's 100, not level
            // 2's 200.
            assertTrue(out.contains(ChatColor.stripColor(Lang.f("level-reward-money", Map.of("money", "100.0")))), out);
            assertEquals(before + 100, balance(s));
            // Fishing still earns exp while level 2 waits; the output points to starting boss 2,
            // and the level stays at 1.
            assertTrue(s.text("fish Steve").contains("/is boss start 2"));
            assertEquals(1, island(s, "Steve").getIslandLevel());
            s.run("Steve /is level");
            assertTrue(s.text("inv Steve").contains("下一级所需: 20, 还需经验: 0, 进度: 100%"));
        }
    }

    @Test
    void aLowerCaseBlockKeyKeepsItsChance() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "op Steve");
            Location home = s.island("Steve", "normal");
            Path file = s.plugin().getDataFolder().toPath().resolve("island-level.yml");
            // Swaps the upper-case entry with a flat 1 for a lower-case key with exp 1 and chance
            // 0, so a break that earns nothing shows the key matched cobblestone and kept its
            // chance.
            Files.writeString(file, Files.readString(file).replace("    COBBLESTONE: 1\n", "    cobblestone:\n      exp: 1\n      chance: 0\n"));
            s.run("Steve /is admin reload");
            // The block is set directly instead of placed, so no placement exp mixes into the
            // expected 0.
            home.getBlock().getRelative(1, 0, 2).setType(Material.COBBLESTONE);
            assertTrue(!s.text("break Steve " + at(home, 1, 0, 2)).contains(gained(1)));
            assertEquals(0, island(s, "Steve").getIslandExp());
        }
    }

    private static double balance(StandIn s) { return Double.parseDouble(StandIn.find(s.text("money Steve"), "\\[money] Steve (\\S+)")); }

    @Test
    void theExtrasEarnExpOnTheOwnIsland() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve");
            Location home = s.island("Steve", "normal");
            // The extras earn 4, 5, 5, 10, 4, 2 and 2, 32 in all, and the second placement earns
            // nothing.
            assertTrue(s.text("fish Steve").contains(gained(4)));
            assertTrue(s.text("breed Steve COW").contains(gained(5)));
            assertTrue(s.text("craft Steve DIAMOND_PICKAXE").contains(gained(5)));
            assertTrue(s.text("enchant Steve").contains(gained(10)));
            assertTrue(s.text("brew Steve").contains(gained(4)));
            assertTrue(s.text("kill Steve ZOMBIE").contains(gained(2)));
            assertTrue(s.text("place Steve " + at(home, 1, 0, 2) + " DIRT").contains(gained(2)));
            assertTrue(!s.text("place Steve " + at(home, 2, 0, 2) + " DIRT").contains("[Steve] +"));
            assertEquals(32, island(s, "Steve").getIslandExp());

            // Off the island nothing is earned.
            s.run("tp Steve world 0 65 0");
            // Only the fishing gain is matched in the text; the unchanged total of 32 is what
            // shows the kill earned nothing either.
            assertTrue(!s.text("fish Steve", "kill Steve ZOMBIE").contains(gained(4)));
            assertEquals(32, island(s, "Steve").getIslandExp());
        }
    }

    @Test
    void membersEarnForTheOwnerAndVisitorsEarnNothing() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "join Alex", "join Bob");
            Location home = s.island("Steve", "normal");
            s.run("Steve /is invite Alex", "Alex /is accept", "Steve /is per", "click Steve 21", "close Steve");
            s.run("tp Alex zalranoIslands " + at(home, 1, 0, 1), "tp Bob zalranoIslands " + at(home, 1, 0, 1));
            // Both blocks are set directly, so only breaking them can earn exp.
            home.getBlock().getRelative(1, 0, 2).setType(Material.COBBLESTONE);
            home.getBlock().getRelative(2, 0, 2).setType(Material.COBBLESTONE);
            assertTrue(s.text("break Alex " + at(home, 1, 0, 2)).contains("[Alex] " + gained(1)));
            assertTrue(!s.text("break Bob " + at(home, 2, 0, 2)).contains("[Bob] +"));
            // Only Alex's break counted, adding one exp to Steve's island.
            assertEquals(1, island(s, "Steve").getIslandExp());
        }
    }
}
