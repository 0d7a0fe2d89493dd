/*
 * Checks /is boss start and surrender, and the refusals that come before a fight: no island, an
 * undefined level, too little money and too little island exp. Fights are checked by finding or
 * counting spawned entities in Steve's current world, and costs through ShopTest's balance helper.
 * The last test edits boss.yml and reloads it to give level 2 an exp requirement.
 */
package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zalrano.ZalraNoIsland.StandIn.f;
import static org.zalrano.ZalraNoIsland.StandIn.t;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /is boss: a fight spawns the boss at the island, surrender ends it, and the errors before a fight. */
class BossTest {
    @TempDir
    Path dir;

    /**
     * Counts entities of one type in whatever world Steve is in, so callers keep him on the island
     * before counting.
     */
    private static long count(StandIn s, EntityType type) {
        return s.player("Steve").getWorld().getEntities().stream().filter(e -> e.getType() == type).count();
    }

    @Test
    void startSpawnsTheBossAtTheIslandAndSurrenderEndsIt() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve");
            Location home = s.island("Steve", "normal");
            // Started from another world, the boss still comes at the island (its kill: BossEventsTest).
            s.run("tp Steve world 0 65 0");
            assertTrue(s.text("Steve /is boss start 1").contains("[Steve] " + f("boss-started", "name", "Lv.1 - 腐朽守卫")));
            // Brings Steve home, so the entity searches through his world look in the islands
            // world.
            s.run("Steve /is home");
            int bossId = s.entityId("zalranoIslands", EntityType.ZOMBIE);
            LivingEntity boss = (LivingEntity) s.player("Steve").getWorld().getEntities().stream().filter(e -> e.getEntityId() == bossId).findFirst().orElseThrow();
            assertEquals("§a腐朽守卫", boss.getCustomName());
            // The boss spawns with 40 health and within 3 blocks of home, even though the fight
            // was started from world.
            assertEquals(40.0, boss.getHealth());
            assertTrue(boss.getLocation().distance(home) < 3, boss.getLocation() + " vs " + home);
            // A second start while a fight is active is refused.
            assertTrue(s.text("Steve /is boss start 1").contains(t("boss-active-exists")));

            String out = s.text("Steve /is boss surrender");
            assertTrue(out.contains(t("boss-surrender-ok")) && out.contains("[broadcast] " + t("boss-surrendered-broadcast")), out);
            assertFalse(s.player("Steve").getWorld().getEntities().contains(boss));
            // Surrender removes the boss and leaves level 1 undefeated, and a second surrender
            // finds no fight.
            assertFalse(s.plugin().getDatabaseManager().isBossDefeated(s.player("Steve").getUniqueId(), 1));
            assertTrue(s.text("Steve /is boss surrender").contains(t("boss-surrender-none")));
        }
    }

    @Test
    void levelAndMoneyErrors() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve");
            // Steve has no island yet, so this refusal comes before any level or money check.
            assertTrue(s.text("Steve /is boss start 1").contains(t("boss-no-island")));
            s.island("Steve", "normal");
            assertTrue(s.text("Steve /is boss start 99").contains(f("boss-level-undefined", "level", "99")));

            // Boss 2 asks 100 money of whoever starts it.
            s.run("money Steve 50");
            // 50 against a cost of 100 is refused, with the amount shown as 100.0, and no iron
            // golem spawns.
            assertTrue(s.text("Steve /is boss start 2").contains(f("boss-money-not-enough", "amount", "100.0")));
            assertEquals(0, count(s, EntityType.IRON_GOLEM));
            // With 150 the start goes through: 150 − 100 leaves 50, and exactly one golem appears.
            s.run("money Steve 150", "Steve /is boss start 2");
            assertEquals(50.0, ShopTest.balance(s, "Steve"));
            assertEquals(1, count(s, EntityType.IRON_GOLEM));
        }
    }

    @Test
    void moneyComesBackWhenTheIslandHasTooLittleExp() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve");
            s.island("Steve", "normal");
            Path file = s.plugin().getDataFolder().toPath().resolve("boss.yml");
            // The replacement is anchored on the following "  3:" key, so only the require line
            // just before level 3, which belongs to level 2, becomes 50.
            Files.writeString(file, Files.readString(file).replace("        require: 0\n        consume: false\n  3:", "        require: 50\n        consume: false\n  3:"));
            s.plugin().getPluginRegister().getBossConfig().load();
            s.run("money Steve 150");
            assertTrue(s.text("Steve /is boss start 2").contains(f("boss-need-island-exp", "exp", "50")));
            // The start is refused for lack of island exp and the balance is still 150, so the 100
            // was not kept.
            assertEquals(150.0, ShopTest.balance(s, "Steve"));
        }
    }
}
