/*
 * Checks what follows a boss fight: a kill pays the island owner, records the level as defeated
 * and starts a cooldown, and a boss that falls into the void is put back at the island with its
 * health. Bosses are found by entity id in the islands world, then hurt or moved by StandIn
 * commands that address them by that id.
 */
package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zalrano.ZalraNoIsland.StandIn.at;

import java.nio.file.Path;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zalrano.ZalraNoIsland.config.Lang;

/** A boss fight's end and the boss void rescue (BossFightListener, BossVoidProtectorListener, IslandBossManager). */
class BossEventsTest {
    @TempDir
    Path dir;

    @Test
    void aBeatenBossPaysTheOwnerAndCountsAsDefeated() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve");
            s.island("Steve", "normal");
            // Started away from the island, the fight still takes place there.
            s.run("tp Steve world 0 65 0", "Steve /is boss start 1");
            int boss = s.entityId("zalranoIslands", EntityType.ZOMBIE);
            // 1000 damage ends the 40-health boss with one hit.
            String won = s.text("attack Steve " + boss + " 1000");
            assertTrue(won.contains("[broadcast] " + ChatColor.stripColor(Lang.f("boss-defeated-broadcast", Map.of("level", "1")))), won);
            assertTrue(won.contains("[broadcast] Steve "), won);
            // The level 1 reward puts at least eight iron ingots and eight bread into Steve's
            // inventory.
            assertTrue(s.player("Steve").getInventory().contains(Material.IRON_INGOT, 8) && s.player("Steve").getInventory().contains(Material.BREAD, 8));
            assertTrue(s.plugin().getDatabaseManager().isBossDefeated(s.player("Steve").getUniqueId(), 1));
            // Only the cooldown text before its {sec} placeholder is matched, because the number
            // of seconds left varies.
            assertTrue(s.text("Steve /is boss start 1").contains(ChatColor.stripColor(Lang.t("boss-cooldown")).split("\\{sec}")[0]));
        }
    }

    @Test
    void aBossInTheVoidIsBroughtBackUnhurt() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve");
            Location home = s.island("Steve", "normal");
            s.run("Steve /is boss start 1");
            int id = s.entityId("zalranoIslands", EntityType.ZOMBIE);
            Entity boss = null;
            for (Entity e : Bukkit.getWorld("zalranoIslands").getEntities()) if (e.getEntityId() == id) boss = e;
            // The boss is moved 200 blocks below home and then given 20 void damage.
            s.run("tp #" + id + " zalranoIslands " + at(home, 5, -200, 0), "damage #" + id + " VOID 20");
            // Health stays at the spawn value of 40 and x returns to home's, so the void hit was
            // undone rather than applied.
            assertEquals(40.0, ((org.bukkit.entity.LivingEntity) boss).getHealth());
            assertEquals(home.getBlockX(), boss.getLocation().getBlockX());
            assertTrue(boss.getLocation().getY() > 60);

            // Sinking without void damage yet: the fight brings it back once the heartbeat runs.
            s.run("tp #" + id + " zalranoIslands " + at(home, 1, -130, 1), "wait 45");
            assertTrue(boss.getLocation().getY() > 60, boss.getLocation().toString());
        }
    }
}
