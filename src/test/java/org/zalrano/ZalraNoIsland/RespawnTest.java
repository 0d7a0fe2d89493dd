/*
 * Kills an island owner, an invited member and an outsider, then checks where each one respawns.
 * The owner and the member come back on the island at home's X and Z, while the outsider comes
 * back in the overworld.
 */
package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Respawning on the island one belongs to (IslandRespawnListener). */
class RespawnTest {
    @TempDir
    Path dir;

    @Test
    void ownersAndMembersRespawnOnTheIslandOthersAtTheWorldSpawn() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "join Alex", "join Bob");
            Location home = s.island("Steve", "normal");
            s.run("Steve /is invite Alex", "Alex /is accept");
            // Steve is first moved to the overworld, so respawning on the island is a real move
            // and not just staying put.
            s.run("tp Steve world 10 65 10", "die Steve", "respawn Steve", "die Alex", "respawn Alex", "die Bob", "respawn Bob");
            for (String name : new String[] {"Steve", "Alex"}) {
                Location l = s.player(name).getLocation();
                assertEquals(home.getWorld(), l.getWorld(), name);
                // Only X and Z are compared; the respawn height may differ from home.
                assertEquals(home.getBlockX(), l.getBlockX(), name);
                assertEquals(home.getBlockZ(), l.getBlockZ(), name);
            }
            assertEquals("world", s.player("Bob").getWorld().getName());
        }
    }
}
