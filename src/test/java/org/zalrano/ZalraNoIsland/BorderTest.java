/*
 * Checks that the island world border is shown to whoever stands on an island, is absent in the
 * main world, shows again after death and respawn, and can be switched off in settings.yml. The
 * border is read as text from the StandIn's status output and compared against the string captured
 * on the island.
 */
package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BorderTest {
    @TempDir
    Path dir;

    @Test
    void theIslandBorderFollowsThePlayerThroughTheWorlds() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "join Alex");
            Location home = s.island("Steve", "normal");
            // The command that returns Steve to his island's home point, reused after the
            // configuration change.
            String back = "tp Steve zalranoIslands " + home.getX() + " " + home.getY() + " " + home.getZ();
            assertFalse(s.text("tp Steve world 0 100 0", "status Steve").contains("border("));
            // The captured border must end in size 193, which is 2 × 96 + 1 and matches the wall
            // 96 blocks on either side of home.
            String border = StandIn.find(s.text(back, "status Steve"), "(border\\(.*size 193\\))");
            assertTrue(s.text("tp Steve world 0 100 0", "die Steve", "respawn Steve", "status Steve").contains(border));
            // A visitor sees the border of the island they stand on.
            assertTrue(s.text("tp Alex zalranoIslands " + home.getX() + " " + home.getY() + " " + home.getZ(), "status Alex").contains(border));

            Path settings = dir.resolve("plugins/ZalraNoIsland/settings.yml");
            // Flips apply-in islands to false by plain text replacement, so the match depends on
            // the file's line break and four-space indent. The reload applies the change without
            // restarting.
            Files.writeString(settings, Files.readString(settings).replace("apply-in:\n    islands: true", "apply-in:\n    islands: false"));
            s.plugin().getPluginRegister().getSettingsConfig().reload();
            assertFalse(s.text("tp Steve world 0 100 0", back, "status Steve").contains("border("));
            // Confirms that Steve really reached the islands world, so the missing border does not
            // simply mean he stayed in world.
            assertEquals("zalranoIslands", s.player("Steve").getWorld().getName());
        }
    }
}
