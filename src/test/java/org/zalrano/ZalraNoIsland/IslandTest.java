/*
 * Runs each island command end to end through StandIn and checks the result in three places: chat
 * text, blocks in the island world, and rows in the database. The helpers read state back: holder
 * tells which screen is open, count and chestItems inspect the built island, rows counts table
 * rows for a player. Island creation is not instant, so onIsland and waitTicks give the server
 * ticks before a check. Deletion is checked by an empty block box, zero rows and the player back
 * in the main world.
 */
package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zalrano.ZalraNoIsland.StandIn.t;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zalrano.ZalraNoIsland.gui.InviteGUI;
import org.zalrano.ZalraNoIsland.gui.IslandSelectionGUI;
import org.zalrano.ZalraNoIsland.gui.MembersGUI;

/** The island jobs: create, list, info, home, setspawn, delete, leave, and members by invitation. */
class IslandTest {
    @TempDir
    Path dir;

    @Test
    void createFromScreenThenInfoHomeAndSetspawn() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "Steve /is create");
            // Without a type, create opens the selection screen instead of building.
            assertInstanceOf(IslandSelectionGUI.IslandSelectionHolder.class, holder(s, "Steve"));
            // The slot is read from the schematic config, so the click follows whatever slot
            // "normal" is given there.
            int slot = s.plugin().getPluginRegister().getSchematicConfig().getIslands().get("normal").getSlot();
            // Returns the location the player lands on, which later checks treat as the island
            // spawn.
            Location spawn = onIsland(s, "Steve", "click Steve " + slot);

            String blocks = count(s, spawn);
            // count prints "NAME=n" pairs, so this needs some grass and exactly one chest in the
            // box.
            assertTrue(blocks.contains("GRASS_BLOCK=") && blocks.contains("CHEST=1"), blocks);
            List<ItemStack> chest = chestItems(spawn);
            assertTrue(chest.stream().anyMatch(i -> i.getType() == Material.LAVA_BUCKET), chest.toString());
            // The bread must come as one full stack of 64.
            assertTrue(chest.stream().anyMatch(i -> i.getType() == Material.BREAD && i.getAmount() == 64), chest.toString());
            assertTrue(chest.stream().anyMatch(i -> i.getType() == Material.WOODEN_PICKAXE), chest.toString());

            String info = s.text("Steve /is info");
            assertTrue(info.contains(t("info-title")) && info.contains("Steve"), info);

            // Moving to the main world first makes the home teleport observable.
            s.run("tp Steve world 0 65 0");
            assertTrue(s.text("Steve /is home").contains(t("home-teleport")));
            // Only world and block coordinates are compared, so small offsets within the block do
            // not fail the test.
            assertAt(spawn, s.player("Steve").getLocation());

            // Two blocks east and two south of the spawn; after setspawn, home must lead here and
            // not to the old spawn.
            Location moved = spawn.clone().add(2, 0, 2);
            s.run("tp Steve zalranoIslands " + moved.getBlockX() + " " + moved.getBlockY() + " " + moved.getBlockZ());
            assertTrue(s.text("Steve /is setspawn").contains(t("set-spawn-success")));
            s.run("tp Steve world 0 65 0", "Steve /is home");
            assertAt(moved, s.player("Steve").getLocation());
        }
    }

    @Test
    void createByTypeListsAndRefusesMistakes() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "join Alex");
            String list = s.text("Steve /is list");
            // Each island type appears as a bulleted line.
            for (String n : new String[] {"normal", "desert", "mycel"}) assertTrue(list.contains("• " + n), list);
            assertTrue(s.text("Steve /is home").contains(t("no-island")));
            s.run("Steve /is create nosuch");
            // The refusal arrives a few ticks later, so it is read from waitTicks; s.all() gives
            // the full log on failure.
            assertTrue(s.waitTicks(5).contains(t("unsupported-island-type").replace("{type}", "nosuch")), s.all());

            Location steve = s.island("Steve", "normal");
            // A stored inventory that does not decode is not applied.
            s.plugin().getDatabaseManager().executeUpdate("UPDATE player_inventories SET inventory_data = 'AAAA'");
            s.run("give Steve DIRT 5");
            // The restore reports false, and the line after shows the live inventory (5 dirt) is
            // left as it was.
            assertFalse(s.plugin().getPluginRegister().getWorldDataManager().getInventoryManager().restorePlayerInventory(s.player("Steve")));
            assertTrue(s.player("Steve").getInventory().contains(Material.DIRT, 5));
            String again = s.text("Steve /is create normal");
            // A second create is refused and also suggests deleting first.
            assertTrue(again.contains(t("already-has-island")) && again.contains(t("create-tip-delete")), again);

            // The second island gets its own centre, past the first one's protected square.
            Location alex = s.island("Alex", "normal");
            // The larger of the x and z gaps must pass 192; for example centres at x 0 and x 256
            // with equal z give 256 and pass, while x 0 and x 150 give 150 and fail.
            assertTrue(Math.max(Math.abs(alex.getBlockX() - steve.getBlockX()), Math.abs(alex.getBlockZ() - steve.getBlockZ())) > 192,
                    steve + " " + alex);
            assertTrue(count(s, alex).contains("CHEST=1"));
        }
    }

    @Test
    void aReloadDropsIslandsRemovedFromTheFile() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve");
            Path file = s.plugin().getDataFolder().toPath().resolve("schematics.yml");
            String yml = Files.readString(file);
            // Cuts the text from the "  mycel:" entry up to "decorations:", dropping that entry
            // and anything between, then writes the file back.
            Files.writeString(file, yml.substring(0, yml.indexOf("  mycel:")) + yml.substring(yml.indexOf("decorations:")));
            // The reload re-reads the file; the screen opened after it must reflect the shortened
            // list.
            s.plugin().getPluginRegister().getSchematicConfig().reload();
            String screen = s.text("Steve /is create", "inv Steve");
            // The first name must still be on the screen and the second must be gone.
            assertTrue(screen.contains("沙漠岛屿") && !screen.contains("菌丝岛屿"), screen);
        }
    }

    @Test
    void deleteAsksThenEmptiesTheSquareAndTheRows() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "join Bob");
            Location spawn = s.island("Steve", "normal");
            // Bob becomes a member and goes to the island, so deletion must also affect him.
            s.run("Steve /is invite Bob", "Bob /is accept", "Bob /is home");
            UUID steve = s.player("Steve").getUniqueId();
            // One owner row and one member row exist before the delete.
            assertEquals(1, rows(s, "player_islands", "player_uuid", steve));
            assertEquals(1, rows(s, "island_members", "island_uuid", steve));

            String ask = s.text("Steve /is delete");
            assertTrue(ask.contains(t("delete-confirm-ask")) && ask.contains(t("delete-confirm-usage")), ask);
            // The bare delete only asks; the chest is still there.
            assertTrue(count(s, spawn).contains("CHEST=1"), "asking deletes nothing");

            s.run("Steve /is delete confirm");
            assertTrue(s.waitTicks(5).contains(t("delete-complete")), s.all());
            // After confirming, the whole counted box holds nothing but AIR.
            assertTrue(count(s, spawn).matches("\\[count] AIR=\\d+"), count(s, spawn));
            assertEquals(0, rows(s, "player_islands", "player_uuid", steve));
            assertEquals(0, rows(s, "island_members", "island_uuid", steve));
            // The owner is sent back to the main world.
            assertEquals("world", s.player("Steve").getWorld().getName());
            assertTrue(s.text("Steve /is info").contains(t("no-island")));
            // The member's island went with it: a fall into the void leads to the main world.
            s.run("damage Bob VOID 20");
            assertEquals("world", s.player("Bob").getWorld().getName());
        }
    }

    @Test
    void ownerLeaveDeletesTheIslandAndSendsMembersAway() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Alex", "join Bob");
            Location spawn = s.island("Alex", "normal");
            s.run("Alex /is invite Bob", "Bob /is accept");
            // Accepting an invite moves Bob to the island world.
            assertEquals("zalranoIslands", s.player("Bob").getWorld().getName());

            // Joins the immediate reply with the output of the next ticks, where the deletion
            // finishes.
            String out = s.text("Alex /is leave") + s.waitTicks(5);
            assertTrue(out.contains("[Alex] " + t("leave-owner-warn")) && out.contains("[Bob] " + t("member-removed-owner-left"))
                    && out.contains(t("delete-complete")), out);
            // Leaving as owner clears the island blocks and the owner row like a delete.
            assertTrue(count(s, spawn).matches("\\[count] AIR=\\d+"), count(s, spawn));
            assertEquals(0, rows(s, "player_islands", "player_uuid", s.player("Alex").getUniqueId()));
            assertEquals("world", s.player("Alex").getWorld().getName());
            assertEquals("world", s.player("Bob").getWorld().getName());
        }
    }

    @Test
    void inviteScreenDenyAcceptMembersScreenAndMemberLeave() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "join Alex", "join Bob");
            Location steve = s.island("Steve", "normal");
            Location alex = s.island("Alex", "normal");

            s.run("Steve /is invite");
            assertInstanceOf(InviteGUI.Holder.class, holder(s, "Steve"));
            // The invite screen lists candidates as heads; slot 0 holds one.
            assertEquals(Material.PLAYER_HEAD, s.player("Steve").getOpenInventory().getTopInventory().getItem(0).getType());
            // Clicking the head invites Bob; he denies, and a later accept finds no pending
            // invite.
            String deny = s.text("click Steve 0", "Bob /is deny", "Bob /is accept");
            assertTrue(deny.contains("[Bob] " + t("invite-denied-self")) && deny.contains("[Bob] " + t("no-pending-invite")), deny);
            // A player who owns an island cannot be invited.
            assertTrue(s.text("Steve /is invite Alex").contains(t("target-has-island")));

            s.run("close Steve", "Steve /is invite Bob", "Bob /is accept", "tp Bob world 0 65 0", "Bob /is home");
            assertAt(steve, s.player("Bob").getLocation());
            // A member is refused the members screen, which only the owner may open.
            assertTrue(s.text("Bob /is members").contains(t("only-owner-can-manage-members")));

            // The members screen: a right click on the head removes the member.
            s.run("Steve /is members");
            assertInstanceOf(MembersGUI.Holder.class, holder(s, "Steve"));
            // A right click on the head in slot 0 removes the member, leaving no member row.
            s.run("click Steve 0 right");
            assertEquals(0, rows(s, "island_members", "island_uuid", s.player("Steve").getUniqueId()));
            // With his membership gone, Bob has no island to go home to.
            assertTrue(s.text("Bob /is home").contains(t("no-island")));

            // Joining another island, then home leads there, not to the island Bob was removed from.
            s.run("close Steve", "Alex /is invite Bob", "Bob /is accept", "tp Bob world 0 65 0", "Bob /is home");
            assertAt(alex, s.player("Bob").getLocation());

            String leave = s.text("Bob /is leave");
            assertTrue(leave.contains(t("left-island")), leave);
            assertEquals("world", s.player("Bob").getWorld().getName());
            // A second leave finds Bob in no island.
            assertTrue(s.text("Bob /is leave").contains(t("not-in-any-island")));

            // An invite past its time is refused.
            s.plugin().getPluginRegister().getInviteManager().sendInvite(s.player("Alex").getUniqueId(), s.player("Bob").getUniqueId(), 1);
            Thread.sleep(5);
            String late = s.text("Bob /is accept");
            assertTrue(late.contains(t("invite-expired")) && late.contains(t("no-pending-invite")), late);
        }
    }

    /**
     * The holder of the top inventory tells which screen the player has open.
     */
    private static Object holder(StandIn s, String name) {
        return s.player(name).getOpenInventory().getTopInventory().getHolder();
    }

    /** Runs the line and waits until the player stands on an island; returns where. */
    private static Location onIsland(StandIn s, String name, String line) {
        s.run(line);
        // Polls at most 100 times, two ticks each, until the player is in the island world; the
        // assert after it fails with the full log if that never happens.
        for (int i = 0; i < 100 && !s.player(name).getWorld().getName().equals("zalranoIslands"); i++) s.waitTicks(2);
        assertEquals("zalranoIslands", s.player(name).getWorld().getName(), s.all());
        return s.player(name).getLocation();
    }

    /**
     * Compares world name and block coordinates as one string, so a mismatch shows both positions.
     */
    private static void assertAt(Location want, Location got) {
        assertEquals(want.getWorld().getName() + " " + want.getBlockX() + " " + want.getBlockY() + " " + want.getBlockZ(),
                got.getWorld().getName() + " " + got.getBlockX() + " " + got.getBlockY() + " " + got.getBlockZ());
    }

    /** The block count of the square around the spawn, from below the island to above it. */
    private static String count(StandIn s, Location l) {
        // A 21 by 21 column from y 50 to 90 around the spawn; for a spawn at x 100, z 40 it spans
        // x 90 to 110 and z 30 to 50.
        return s.text("count zalranoIslands " + (l.getBlockX() - 10) + " 50 " + (l.getBlockZ() - 10) + " "
                + (l.getBlockX() + 10) + " 90 " + (l.getBlockZ() + 10));
    }

    private static List<ItemStack> chestItems(Location l) {
        // Searches a 21-block cube around the location and returns the items of the first chest
        // found, with null slots skipped.
        for (int x = -10; x <= 10; x++)
            for (int y = -10; y <= 10; y++)
                for (int z = -10; z <= 10; z++) {
                    Block b = l.getWorld().getBlockAt(l.getBlockX() + x, l.getBlockY() + y, l.getBlockZ() + z);
                    if (b.getType() == Material.CHEST) {
                        List<ItemStack> items = new ArrayList<>();
                        for (ItemStack i : ((Container) b.getState()).getInventory().getContents()) if (i != null) items.add(i);
                        return items;
                    }
                }
        // No chest anywhere in the cube fails the test.
        throw new AssertionError("no chest near " + l);
    }

    /**
     * Table and column are put into the SQL text while the UUID is bound as a string; returns -1
     * if the query yields no row.
     */
    private static int rows(StandIn s, String table, String column, UUID id) throws Exception {
        try (PreparedStatement ps = s.plugin().getDatabaseManager().getConnection()
                .prepareStatement("SELECT COUNT(*) FROM " + table + " WHERE " + column + " = ?")) {
            ps.setString(1, id.toString());
            try (ResultSet r = ps.executeQuery()) { return r.next() ? r.getInt(1) : -1; }
        }
    }
}
