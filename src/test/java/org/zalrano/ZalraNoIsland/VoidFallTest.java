/*
 * Checks the void pull. Void damage or a teleport below the world lifts an island owner back above
 * the island spawn at full health, while a player with no island is sent to the main world. The
 * second test checks that void_savior's invulnerability after a pull holds only once per charge.
 * It also checks that turning void-pull off in settings.yml lets void damage land.
 */
package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VoidFallTest {
    @TempDir
    Path dir;

    @Test
    void fallingIntoTheVoidPullsThePlayerBackToTheIsland() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "join Alex");
            Location home = s.island("Steve", "normal");
            s.run("damage Steve VOID 20");
            assertPulledUp(s.player("Steve"), home);
            // Being moved to y -70 triggers the same pull as void damage.
            s.run("tp Steve zalranoIslands " + home.getX() + " -70 " + home.getZ());
            assertPulledUp(s.player("Steve"), home);

            // Without an island the pull leads to the main world's spawn.
            s.run("tp Alex zalranoIslands " + home.getX() + " " + home.getY() + " " + home.getZ(), "damage Alex VOID 20");
            assertEquals("world", s.player("Alex").getWorld().getName());
            assertEquals(20.0, s.player("Alex").getHealth());
        }
    }

    @Test
    void voidSaviorGivesInvulnerabilityOncePerChargeAndTheSettingSwitchesThePullOff() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve");
            s.island("Steve", "normal");
            Player steve = s.player("Steve");
            s.plugin().getDatabaseManager().savePlayerTalents(steve.getUniqueId(), Map.of("void_savior", 1));
            // The charged pull leaves Steve at 20 health despite the 5 fire damage that follows.
            s.run("damage Steve VOID 20", "damage Steve FIRE 5");
            assertEquals(20.0, steve.getHealth());
            s.waitTicks(45);
            s.run("damage Steve VOID 20", "damage Steve FIRE 5");
            // Forty-five ticks later the second pull grants no protection, so the fire takes 5 and
            // leaves 15.
            assertEquals(15.0, steve.getHealth());

            Path settings = dir.resolve("plugins/ZalraNoIsland/settings.yml");
            // Edits the file on disk and then reloads it, so the change applies to the running
            // plug-in.
            Files.writeString(settings, Files.readString(settings).replace("void-pull:\n  enabled: true", "void-pull:\n  enabled: false"));
            s.plugin().getPluginRegister().getSettingsConfig().reload();
            Location before = steve.getLocation();
            s.run("damage Steve VOID 5");
            // With the pull off, 5 void damage lands: 15 becomes 10 and Steve stays where he was.
            assertEquals(10.0, steve.getHealth());
            assertEquals(before, steve.getLocation());
        }
    }

    private static void assertPulledUp(Player p, Location home) {
        Location at = p.getLocation();
        assertEquals("zalranoIslands", at.getWorld().getName());
        assertEquals(20.0, p.getHealth());
        assertTrue(Math.abs(at.getX() - home.getX()) <= 1 && Math.abs(at.getZ() - home.getZ()) <= 1 && at.getY() >= home.getY() + 6, at.toString());
    }
}
