/*
 * Checks that mobs cannot change island blocks unless the island's mob griefing rule is on. An
 * enderman's grief leaves the stone, and a creeper explosion breaks nothing even with explosion
 * protection off. An explosion given with no entity type still breaks blocks.
 */
package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MobGriefingTest {
    @TempDir
    Path dir;

    @Test
    void mobsLeaveIslandBlocksAloneUnlessTheRuleAllowsGriefing() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve");
            Location home = s.island("Steve", "normal");
            int x = home.getBlockX(), y = home.getBlockY(), z = home.getBlockZ();
            String at = (x + 3) + " " + y + " " + z;
            s.run("place Steve " + at + " STONE", "spawn zalranoIslands " + (x + 5) + " " + y + " " + z + " ENDERMAN");
            // The grief line makes that enderman act on the block at "at".
            String grief = "grief " + s.entityId("zalranoIslands", EntityType.ENDERMAN) + " " + at;
            assertTrue(s.text(grief, "block zalranoIslands " + at).contains("[block] STONE"));

            // With explosion protection off, a creeper still breaks nothing; TNT is not a mob.
            s.run("Steve /is per", "click Steve 12");
            assertTrue(s.text("explode zalranoIslands " + at + " 3 CREEPER").contains("[explosion] 0 blocks destroyed"));
            String tnt = s.text("explode zalranoIslands " + at + " 3");
            // Without an entity type the explosion must destroy a nonzero count of blocks.
            assertTrue(!tnt.contains("[explosion] 0 blocks") && tnt.contains("blocks destroyed"), tnt);

            // Slot 25 turns mob griefing on; the stone is placed again because the explosion broke
            // it, and this time the enderman takes it.
            s.run("click Steve 25", "place Steve " + at + " STONE");
            assertTrue(s.text(grief, "block zalranoIslands " + at).contains("[block] AIR"));
        }
    }
}
