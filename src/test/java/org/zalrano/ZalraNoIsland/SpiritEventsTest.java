/*
 * Summons the island spirit, a wither as found by entity type, through summon(), which first
 * raises the island to level 1. The tests check that it harms visitors but not its own island's
 * players, and that a monster hitting the owner becomes its target. They also check that its shots
 * break no blocks, that its reserved slot is freed when it is killed, and that the slot is kept
 * while nobody of the island is online. When the owner returns, the spirit comes back exactly
 * once.
 */
package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zalrano.ZalraNoIsland.StandIn.at;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zalrano.ZalraNoIsland.spirit.IslandSpiritManager;

/** The island spirit in a fight, its assist and its presence (SpiritListener, SpiritAssistListener, SpiritPresenceListener, IslandSpiritManager). */
class SpiritEventsTest {
    @TempDir
    Path dir;

    /**
     * Joins and ops Steve, pastes his island, raises it to level 1 and summons the spirit. It
     * returns home so callers can place other players nearby.
     */
    private static Location summon(StandIn s) {
        s.run("join Steve", "op Steve");
        Location home = s.island("Steve", "normal");
        s.run("Steve /is admin setlevel Steve 1", "Steve /is spirit summon");
        return home;
    }

    @Test
    void theSpiritSparesItsIslandFightsVisitorsAndHelpsAgainstMonsters() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            Location home = summon(s);
            int spirit = s.entityId("zalranoIslands", EntityType.WITHER);
            s.run("join Alex", "tp Alex zalranoIslands " + at(home, 1, 0, 1));
            // Hits in both directions between the spirit and its owner must do nothing: Steve
            // stays at 20 and the spirit at 300 of 300.
            s.run("hurt " + spirit + " Steve 5", "attack Steve " + spirit + " 5");
            assertEquals(20.0, s.player("Steve").getHealth());
            assertTrue(s.text("entities zalranoIslands").contains("health 300.0/300.0"));
            s.run("hurt " + spirit + " Alex 5", "attack Alex " + spirit + " 5");
            // Between the spirit and a visitor both hits land: 20 - 5 = 15 for Alex and 300 - 5 =
            // 295 for the spirit.
            assertEquals(15.0, s.player("Alex").getHealth());
            assertTrue(s.text("entities zalranoIslands").contains("health 295.0/300.0"));

            // A monster that hits the owner becomes the spirit's target.
            s.run("spawn zalranoIslands " + at(home, 2, 0, 0) + " ZOMBIE");
            s.run("hurt " + s.entityId("zalranoIslands", EntityType.ZOMBIE) + " Steve 1");
            IslandSpiritManager spirits = s.plugin().getPluginRegister().getOrCreateSpiritManager();
            UUID owner = s.player("Steve").getUniqueId();
            assertEquals(EntityType.ZOMBIE, spirits.getSpirits(owner).get(0).getTarget().getType());

            // What the spirit shoots (its skulls) breaks no blocks where it explodes.
            s.run("Steve /is per", "click Steve 12", "click Steve 25", "close Steve");
            Arrow shot = (Arrow) s.player("Steve").getWorld().spawnEntity(home.clone().add(3, 0, 3), EntityType.ARROW);
            shot.setShooter(spirits.getSpirits(owner).get(0));
            // The blast is raised by hand from an arrow shot by the spirit, with one block in a
            // modifiable list, because List.of cannot be changed and the handlers have to empty
            // the list.
            EntityExplodeEvent blast = new EntityExplodeEvent(shot, shot.getLocation(), new ArrayList<>(List.of(home.getBlock().getRelative(0, -1, 0))));
            Bukkit.getPluginManager().callEvent(blast);
            assertTrue(blast.blockList().isEmpty());

            // A killed spirit frees its slot.
            s.run("attack Alex " + spirit + " 1000");
            assertEquals(0, spirits.getReservedCount(owner));
        }
    }

    @Test
    void theSpiritGoesWhenNobodyOfTheIslandIsOnlineAndComesBackOnce() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            summon(s);
            s.run("quit Steve", "wait 22");
            // After 22 ticks with no island player online, no wither may be left.
            assertFalse(s.text("entities zalranoIslands").contains("WITHER"));
            IslandSpiritManager spirits = s.plugin().getPluginRegister().getOrCreateSpiritManager();
            // The slot stays reserved while the spirit is away.
            assertEquals(1, spirits.getReservedCount(s.server.getOfflinePlayer("Steve").getUniqueId()));
            s.run("join Steve", "Steve /is home", "Steve /is home");
            // Splitting on WITHER with limit -1 gives the count plus one, so a length of 2 means
            // exactly one wither even after two home calls.
            assertEquals(2, s.text("entities zalranoIslands").split("WITHER", -1).length);
        }
    }
}
