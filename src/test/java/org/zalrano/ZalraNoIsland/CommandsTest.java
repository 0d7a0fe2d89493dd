/*
 * Checks the /is sub-command registry (listing, tab completion, permission refusal, unknown names)
 * and the commands that have screens of their own: /islandlevel, /deleteisland, the admin screens
 * and the boss screen. Expected texts come from Lang with colour codes stripped, because the
 * StandIn's output is compared as plain text. Deletion finishes across threads, so those checks
 * poll in two-tick waits before asserting.
 */
package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zalrano.ZalraNoIsland.StandIn.t;

import java.nio.file.Path;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zalrano.ZalraNoIsland.config.Lang;

/** The /is sub-command registry, /is list, and the commands and screens of their own. */
class CommandsTest {
    @TempDir
    Path dir;

    @Test
    void registryListsCompletesAndChecksPermissions() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve");
            String list = s.text("Steve /island list");
            // /island list prints its title and names island types, normal and desert among them.
            assertTrue(list.contains(t("list-title")) && list.contains("• normal") && list.contains("• desert"), list);

            // Completions for an empty argument begin with create, delete, list in that order, and
            // after create the island types are offered.
            assertTrue(s.text("tab Steve /is ").contains("[Steve tab] create, delete, list"));
            assertTrue(s.text("tab Steve /is create ").matches("(?s).*\\[Steve tab] .*normal.*"));
            assertTrue(s.text("tab Steve /is boss ").contains("start, surrender, gui"));

            // A refused node answers the player and does not fall through to the old handler.
            s.run("perm Steve guyueisland.island.home false");
            // Upper-case HOME still resolves to the home sub-command, and the refusal names that
            // sub-command.
            String home = s.text("Steve /is HOME");
            assertTrue(home.contains(ChatColor.stripColor(Lang.f("no-permission-subcommand", Map.of("command", "home")))), home);
            // Steve has no island at this point, so the no-island text would show only if the
            // handler had run despite the refusal.
            assertFalse(home.contains(t("no-island")), home);
            assertTrue(s.text("Steve /is nosuch").contains(t("unknown-command")));
        }
    }

    @Test
    void islandLevelCommandShowsLevelsAndReloadsForAdmins() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve");
            s.island("Steve", "normal");
            String info = s.text("Steve /islandlevel");
            assertTrue(info.contains(ChatColor.stripColor(Lang.f("level-info-current-level", Map.of("level", "0")))), info);
            // Without op, the reload argument shows the help title instead of reloading.
            assertTrue(s.text("Steve /islandlevel reload").contains(t("level-help-title")));
            s.run("op Steve");
            assertTrue(s.text("Steve /islandlevel reload").contains(t("level-reload-success")));
        }
    }

    @Test
    void deleteIslandCommandDeletesOwnAndOtherIslands() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "join Alex");
            s.island("Steve", "normal");
            s.island("Alex", "normal");
            // Plain /deleteisland only asks for confirmation.
            assertTrue(s.text("Steve /deleteisland").contains(t("delete-confirm-ask")));
            assertTrue(s.text("Steve /deleteisland admin Alex").contains(t("no-permission-admin")));
            s.text("Steve /deleteisland confirm");
            // Waits at most 50 × 2 ticks for Steve to be moved to world after confirming; if he
            // never is, the checks below fail.
            for (int i = 0; i < 50 && !s.player("Steve").getWorld().getName().equals("world"); i++) s.waitTicks(2);
            assertFalse(s.plugin().getDatabaseManager().hasPlayerIsland(s.player("Steve").getUniqueId()));
            assertEquals("world", s.player("Steve").getWorld().getName());

            s.run("op Steve", "Steve /deleteisland admin Alex");
            // The rows go on a pool thread; the message follows on the main thread.
            for (int i = 0; i < 50 && !s.all().contains(t("island-deleted-by-admin")); i++) s.waitTicks(2);
            assertFalse(s.plugin().getDatabaseManager().hasPlayerIsland(s.player("Alex").getUniqueId()));
            assertTrue(s.all().contains(t("island-deleted-by-admin")), s.all());
        }
    }

    @Test
    void adminScreensOpenByClicks() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve");
            s.island("Steve", "normal");
            assertTrue(s.text("Steve /is admin gui").contains(t("no-permission-admin")));
            s.run("op Steve");
            assertTrue(s.text("Steve /is admin gui").contains("[Steve opens] " + t("gui-admin-title")));
            // Slot 10 of the admin screen opens the island list, slot 0 there opens Steve's
            // detail, and slot 22 of the detail leads back to the list; slot 12 of a fresh admin
            // screen opens the player list, which shows Steve's head.
            assertTrue(s.text("click Steve 10").contains("[Steve opens] " + t("gui-admin-islands-title")));
            assertTrue(s.text("click Steve 0").contains("[Steve opens] " + ChatColor.stripColor(Lang.f("gui-admin-detail-title", Map.of("player", "Steve")))));
            assertTrue(s.text("click Steve 22").contains("[Steve opens] " + t("gui-admin-islands-title")));
            s.run("Steve /is admin gui");
            assertTrue(s.text("click Steve 12").contains("[Steve opens] " + t("gui-admin-players-title")));
            assertTrue(s.text("inv Steve").contains("PLAYER_HEAD x1 \"Steve\""));
        }
    }

    @Test
    void bossScreenListsLevelsAndAClickStartsThatFight() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve");
            s.island("Steve", "normal");
            assertTrue(s.text("Steve /is boss gui").contains("[Steve opens] " + t("gui-boss-title")));
            String inv = s.text("inv Steve");
            // Slots 10 and 11 hold nether stars and slot 49 a barrier; clicking 10 starts the
            // zombie fight, which the other tests start as level 1.
            assertTrue(inv.contains("10: NETHER_STAR") && inv.contains("11: NETHER_STAR") && inv.contains("49: BARRIER"), inv);
            s.run("click Steve 10");
            assertEquals(1, s.player("Steve").getWorld().getEntities().stream().filter(e -> e.getType() == EntityType.ZOMBIE).count());
            // surrender returning true shows that the click left Steve with an active fight, and
            // the call also ends that fight.
            assertTrue(s.plugin().getPluginRegister().getBossManager().surrender(s.player("Steve").getUniqueId()));
        }
    }
}
