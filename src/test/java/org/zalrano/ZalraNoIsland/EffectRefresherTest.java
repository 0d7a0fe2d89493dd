/*
 * Checks that the periodic refresh gives an island owner their effects, bought hearts and
 * temporary flight only while they are on their own island, and never gives them to a visitor
 * standing there. The effects are written straight into the database, and 100 ticks pass before
 * each status is read, so the refresh passes have run.
 */
package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zalrano.ZalraNoIsland.StandIn.at;

import java.nio.file.Path;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.database.DatabaseManager;

/** The 5-second effect refresh and the 1-second fly countdown (EffectRefresher). */
class EffectRefresherTest {
    @TempDir
    Path dir;

    @Test
    void islandEffectsAndFlightHoldOnTheIslandOnly() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            // Op lets Steve pass the wall later, when he is moved 200 blocks out.
            s.run("join Steve", "join Alex", "op Steve");
            Location home = s.island("Steve", "normal");
            DatabaseManager db = s.plugin().getDatabaseManager();
            // Durations are in milliseconds: speed lasts 10 minutes and fly 50 seconds, and the
            // fly expiry warning is expected within the wait below.
            db.addTempEffect(s.player("Steve").getUniqueId(), "speed", 2, 600_000);
            db.addTempEffect(s.player("Steve").getUniqueId(), "fly", 1, 50_000);
            DatabaseManager.IslandEffects eff = db.getIslandEffects(s.player("Steve").getUniqueId());
            eff.healthLevel = 1;
            db.saveIslandEffects(s.player("Steve").getUniqueId(), eff);
            s.run("tp Alex zalranoIslands " + at(home, 1, 0, 1));
            // 100 ticks cover at least one 5-second refresh and several 1-second fly countdowns.
            String out = s.waitTicks(100);
            assertTrue(out.contains("[Steve actionbar] " + ChatColor.stripColor(Lang.t("actionbar-fly-remaining")).split("\\{time}")[0]), out);
            assertTrue(out.contains("[Steve] " + ChatColor.stripColor(Lang.t("fly-expire-soon")).split("\\{seconds}")[0]), out);
            String steve = s.text("status Steve");
            // Health level 1 shows as a maximum of 22.0, and off the island it drops back to 20.0.
            assertTrue(steve.contains("SPEED 2") && steve.contains("may-fly") && steve.contains("/22.0"), steve);
            String alex = s.text("status Alex");
            // Alex stands on Steve's island yet gets none of these.
            assertFalse(alex.contains("SPEED") || alex.contains("may-fly") || out.contains("[Alex actionbar]"), alex);

            s.run("tp Steve zalranoIslands " + at(home, 200, 0, 0), "wait 100");
            steve = s.text("status Steve");
            assertFalse(steve.contains("SPEED") || steve.contains("may-fly"), steve);
            assertEquals(20.0, s.player("Steve").getMaxHealth());
        }
    }
}
