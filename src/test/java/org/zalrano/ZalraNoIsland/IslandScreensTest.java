/*
 * Drives the island screens by text lines sent to StandIn, then checks both the chat output and
 * the IslandSettings read back from DatabaseManager. Each test builds a fresh StandIn over the
 * JUnit temporary directory and closes it with try-with-resources, so no state carries between
 * tests. Expected messages are built with t and f, so the assertions follow the language file
 * rather than fixed text.
 */
package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zalrano.ZalraNoIsland.StandIn.f;
import static org.zalrano.ZalraNoIsland.StandIn.t;

import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zalrano.ZalraNoIsland.database.DatabaseManager;
import org.zalrano.ZalraNoIsland.database.DatabaseManager.IslandSettings;

/** /is per (rule toggles, biome), /is settings (barrier colour), /is level, exp, stats and testexp. */
class IslandScreensTest {
    @TempDir
    Path dir;

    /**
     * Packs the fourteen rule flags in one fixed order, so two snapshots can be compared index by
     * index.
     */
    private static boolean[] rules(IslandSettings r) {
        return new boolean[] {r.pvpEnabled, r.mobSpawning, r.explosionProtection, r.fireSpread, r.fluidFlow, r.redstoneInteract,
            r.visitorPvpAllowed, r.visitorContainerAllowed, r.visitorBlockAllowed, r.visitorDoorButtonAllowed, r.vehicleAllowed,
            r.pickupProtect, r.mobGriefing, r.islandLocked};
    }

    @Test
    void rulesToggleEachOneBiomeAndBarrierColour() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve");
            Location home = s.island("Steve", "normal");
            UUID id = s.player("Steve").getUniqueId();
            DatabaseManager db = s.plugin().getDatabaseManager();
            // The snapshot is taken before any click, so each rule is expected to be inverted
            // whatever its default value is.
            boolean[] before = rules(db.getIslandSettings(id));
            assertTrue(s.text("Steve /is per").contains("[Steve opens] " + t("gui-rules-title")));
            // One click for each of fourteen slots; a slot that toggled nothing, or two slots
            // hitting the same rule, would leave some flag equal to its old value and fail below.
            for (int slot : new int[] {10, 11, 12, 13, 14, 15, 19, 20, 21, 22, 23, 24, 25, 28}) s.run("click Steve " + slot);
            boolean[] after = rules(db.getIslandSettings(id));
            for (int i = 0; i < before.length; i++) assertEquals(!before[i], after[i], "rule " + i);

            s.run("click Steve 16");
            // After slot 16, a click on slot 15 sets SNOWY_PLAINS, and the reply names that biome.
            assertTrue(s.text("click Steve 15").contains(f("biome-set-success", "biome", "SNOWY_PLAINS")));
            assertEquals("SNOWY_PLAINS", db.getIslandSettings(id).islandBiome);
            // The biome is also checked in the world, at the block just below the island home.
            String block = s.text("block zalranoIslands " + home.getBlockX() + " " + (home.getBlockY() - 1) + " " + home.getBlockZ());
            assertTrue(block.contains(" SNOWY_PLAINS"), block);

            // Closes the rules screen first so that /is settings opens its own screen.
            s.run("close Steve");
            assertTrue(s.text("Steve /is settings").contains("[Steve opens] " + t("gui-main-menu-settings")));
            assertTrue(s.text("click Steve 11").contains("[Steve opens] " + t("gui-barrier-title")));
            assertTrue(s.text("click Steve 12").contains(f("gui-barrier-set-color", "color", "BLUE")));
            assertEquals("BLUE", db.getIslandSettings(id).barrierColor);
        }
    }

    @Test
    void levelScreenExpStatsAndTestexp() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve");
            // Before op, testexp is refused on permission alone, ahead of any island check.
            assertTrue(s.text("Steve /is testexp").contains(t("no-permission-admin")));
            s.run("op Steve");
            // With permission but no island yet, all four commands answer with no-island.
            for (String c : new String[] {"level", "exp", "stats", "testexp"}) assertTrue(s.text("Steve /is " + c).contains(t("no-island")), c);
            s.island("Steve", "normal");
            assertTrue(s.text("Steve /is level").contains("[Steve opens] " + t("gui-level-title")));
            assertTrue(s.text("click Steve 16").contains("[Steve opens] " + t("gui-main-menu-title")));
            assertTrue(s.text("Steve /is exp").contains(t("feature-wip-exp")));
            assertTrue(s.text("Steve /is stats").contains(t("feature-wip-stats")));
            assertTrue(s.text("Steve /is testexp").contains(f("debug-test-exp-added", "amount", "1000")));
            // At least 1000 rather than exactly 1000, since the island may already hold some exp.
            assertTrue(s.plugin().getDatabaseManager().getPlayerIsland(s.player("Steve").getUniqueId()).getIslandExp() >= 1000);
        }
    }
}
