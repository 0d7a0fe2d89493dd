/*
 * Checks how screens are drawn: the main menu fills every slot, the leaderboard shows player
 * heads, and a temporary flight shows its remaining time in the action bar. Screens are read from
 * the player's open top inventory or from the StandIn's inventory listing.
 */
package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zalrano.ZalraNoIsland.config.Lang;

/** Screens fill their background, heads show, and the fly time reaches the action bar. */
class GuiTest {
    @TempDir
    Path dir;

    @Test
    void mainMenuFillsBackgroundAroundItsButtons() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "Steve /is");
            Inventory inv = s.player("Steve").getOpenInventory().getTopInventory();
            // Every slot holds an item, so the empty ones are filled.
            for (int i = 0; i < inv.getSize(); i++) assertNotNull(inv.getItem(i), "slot " + i);
            // The filler is a gray pane named with a single space, while the buttons keep their
            // own items, such as grass at slot 10 for create.
            assertEquals(Material.GRAY_STAINED_GLASS_PANE, inv.getItem(0).getType());
            assertEquals(" ", inv.getItem(0).getItemMeta().getDisplayName());
            assertEquals(Material.GRASS_BLOCK, inv.getItem(10).getType());
            assertEquals(Lang.t("gui-main-menu-create"), inv.getItem(10).getItemMeta().getDisplayName());
            assertEquals(Material.EMERALD, inv.getItem(19).getType());
            assertEquals(Material.MAP, inv.getItem(26).getType());
        }
    }

    @Test
    void leaderboardShowsHeads() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve");
            s.island("Steve", "normal");
            s.run("Steve /is top");
            // The top island's owner sits in slot 0, labelled with rank 1.
            assertTrue(s.text("inv Steve").contains("0: PLAYER_HEAD x1 \"#1 Steve\""));
        }
    }

    @Test
    void temporaryFlyTimeShowsInTheActionBar() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve");
            s.island("Steve", "normal");
            // Two minutes of flight (120_000 ms); 60 ticks give the one-second countdown several
            // passes.
            s.plugin().getDatabaseManager().addTempEffect(s.player("Steve").getUniqueId(), "fly", 1, 120_000L);
            String out = s.waitTicks(60);
            String bar = ChatColor.stripColor(Lang.f("actionbar-fly-remaining", Map.of("time", "")));
            // Matched with the time left empty, because the time remaining changes from pass to
            // pass.
            assertTrue(out.contains("[Steve actionbar] " + bar), out);
        }
    }
}
