/*
 * Checks island rules through console lines that ignite, interact, explode and let fluids flow,
 * with each rule switched from a slot of the /is per screen. Fire, visitor use of levers and
 * doors, and explosion damage are refused until their slot is clicked, while fluids flow until
 * slot 14 stops them. It also checks that the structure_explosion talent still lets a blast take
 * more than half of the nearby blocks. Fluids stop in a deleted island's square, and lava meeting
 * water gives cobblestone and sometimes ore.
 */
package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zalrano.ZalraNoIsland.StandIn.at;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Island rules for fire, doors and redstone, explosions and fluids, and the cobblestone generator
 * (FireAndInteractListener, ExplosionProtectionListener, FluidSuppressListener, FluidSuppressor, CobbleGenListener).
 */
class WorldRulesTest {
    @TempDir
    Path dir;

    /**
     * Every block the generator may produce; a result outside this set fails the checks.
     */
    private static final Set<Material> GENERATED = EnumSet.of(Material.COBBLESTONE, Material.COAL_ORE, Material.COPPER_ORE, Material.IRON_ORE,
            Material.LAPIS_ORE, Material.REDSTONE_ORE, Material.GOLD_ORE, Material.DIAMOND_ORE, Material.EMERALD_ORE);

    private static String xyz(Block b) { return b.getX() + " " + b.getY() + " " + b.getZ(); }

    @Test
    void fireSpreadsOnlyWhenTheRuleAllowsIt() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve");
            Location home = s.island("Steve", "normal");
            Block log = null;
            // Looks within six blocks of the spawn for an oak log with air to its west, where the
            // fire is set.
            for (int dx = -6; dx <= 6 && log == null; dx++) for (int dz = -6; dz <= 6; dz++) {
                Block b = home.getBlock().getRelative(dx, 0, dz);
                if (b.getType() == Material.OAK_LOG && b.getRelative(BlockFace.WEST).getType() == Material.AIR) { log = b; break; }
            }
            String ignite = "ignite zalranoIslands " + xyz(log.getRelative(BlockFace.WEST));
            assertTrue(s.text(ignite).contains("[ignite cancelled]"));
            assertEquals(Material.OAK_LOG, log.getType());
            // Slot 13 allows fire, after which the same ignite burns the log to air.
            s.run("Steve /is per", "click Steve 13", "close Steve", ignite);
            assertEquals(Material.AIR, log.getType());
        }
    }

    @Test
    void visitorsUseDoorsAndRedstoneOnlyWhenTheRulesAllow() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "join Alex");
            Location home = s.island("Steve", "normal");
            String lever = "interact Alex " + at(home, 1, 0, 2), door = "interact Alex " + at(home, 2, 0, 2);
            s.run("place Steve " + at(home, 1, 0, 2) + " LEVER", "place Steve " + at(home, 2, 0, 2) + " OAK_DOOR", "tp Alex zalranoIslands " + at(home, 1, 0, 1));
            assertFalse(s.text("interact Steve " + at(home, 2, 0, 2)).contains("cancelled"));
            assertTrue(s.text(lever).contains("[Alex interact cancelled]") && s.text(door).contains("[Alex interact cancelled]"));
            s.run("Steve /is per", "click Steve 22", "close Steve");
            // Slot 22 frees both the lever and the door for Alex.
            assertFalse(s.text(lever, door).contains("cancelled"));
            s.run("Steve /is per", "click Steve 15", "close Steve");
            // After slot 15 the lever is refused again while the door still works.
            assertTrue(s.text(lever).contains("[Alex interact cancelled]") && !s.text(door).contains("cancelled"));
        }
    }

    @Test
    void explosionsLeaveAProtectedIsland() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve");
            Location home = s.island("Steve", "normal");
            String boom = "explode zalranoIslands " + at(home, 1, -1, 1);
            String kept = s.text(boom, boom + " 3 CREEPER", "blast zalranoIslands " + at(home, 1, -1, 1));
            // Splitting on the message with limit -1 keeps the trailing piece, so the number of
            // pieces minus one counts the three reports of nothing destroyed.
            assertEquals(3, kept.split("\\[explosion] 0 blocks destroyed", -1).length - 1, kept);
            assertEquals(Material.GRASS_BLOCK, home.getBlock().getRelative(1, -1, 1).getType());
            s.run("Steve /is per", "click Steve 12", "close Steve");
            // Slot 12 lifts protection, and the pattern accepts only a positive count.
            assertTrue(StandIn.find(s.text(boom), "\\[explosion] (\\d+) blocks destroyed").matches("[1-9]\\d*"));
            assertEquals(Material.AIR, home.getBlock().getRelative(1, -1, 1).getType());
        }
    }

    @Test
    void structureReinforcementKeepsItsShareOfBlocks() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve");
            Location home = s.island("Steve", "normal");
            // Level 2 keeps a fifth of the blocks in a blast on a protected island, not four fifths.
            s.plugin().getDatabaseManager().savePlayerTalents(s.player("Steve").getUniqueId(), Map.of("structure_explosion", 2));
            int in = 0;
            // Counts non-air blocks in a ball of radius 4 around the blast point three blocks
            // below the spawn, as a measure of what the blast could reach.
            for (int x = -4; x <= 4; x++) for (int y = -4; y <= 4; y++) for (int z = -4; z <= 4; z++)
                if (x * x + y * y + z * z <= 16 && !home.getBlock().getRelative(x, y - 3, z).getType().isAir()) in++;
            int gone = Integer.parseInt(StandIn.find(s.text("explode zalranoIslands " + at(home, 0, -3, 0)), "\\[explosion] (\\d+) blocks destroyed"));
            // With 100 such blocks, the check needs more than 50 destroyed.
            assertTrue(gone > in / 2, gone + " of " + in);
        }
    }

    @Test
    void fluidsFlowUnlessTheRuleOrAnIslandClearingStopsThem() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "op Steve");
            Location home = s.island("Steve", "normal");
            s.run("place Steve " + at(home, 2, 0, -1) + " LAVA", "place Steve " + at(home, 4, 0, -1) + " WATER",
                    "flow zalranoIslands " + at(home, 2, 0, -1) + " " + at(home, 3, 0, -1));
            // Lava flowing into the gap between it and the water four blocks out turns that gap
            // into a generated block.
            assertTrue(GENERATED.contains(home.getBlock().getRelative(3, 0, -1).getType()));

            s.run("Steve /is per", "click Steve 14", "close Steve");
            // Slot 14 stops fluids, so the next flow is cancelled.
            assertTrue(s.text("flow zalranoIslands " + at(home, 4, 0, -1) + " " + at(home, 5, 0, -1)).contains("[flow cancelled]"));

            // While a deleted island's square is cleared, nothing flows in it.
            s.run("Steve /is delete", "Steve /is delete confirm", "wait 2", "tp Steve zalranoIslands " + at(home, 0, 0, 0));
            s.run("place Steve " + at(home, 40, 0, 40) + " WATER");
            assertTrue(s.text("flow zalranoIslands " + at(home, 40, 0, 40) + " " + at(home, 41, 0, 40)).contains("[flow cancelled]"));
        }
    }

    @Test
    void lavaMeetingWaterSometimesGivesOre() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve");
            Location home = s.island("Steve", "normal");
            Block lava = home.getBlock().getRelative(2, 0, -1), to = lava.getRelative(1, 0, 0);
            lava.setType(Material.LAVA);
            // Lava sits two blocks east, the gap one block further and water beyond it, so each
            // flow into the gap meets water.
            to.getRelative(1, 0, 0).setType(Material.WATER);
            Set<Material> seen = EnumSet.noneOf(Material.class);
            // About 4.7% of the blocks turn to ore, so 300 flows miss every ore once in a million runs.
            for (int i = 0; i < 300; i++) {
                to.setType(Material.AIR);
                // Calls the server directly, skipping the tick and the output collection that
                // run() adds to each line.
                s.server.line("flow zalranoIslands " + xyz(lava) + " " + xyz(to));
                seen.add(to.getType());
            }
            // Passes when every result is a generated block, cobblestone came up, and at least one
            // ore did too.
            assertTrue(GENERATED.containsAll(seen) && seen.contains(Material.COBBLESTONE) && seen.size() > 1, seen.toString());
        }
    }
}
