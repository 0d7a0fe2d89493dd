/*
 * Drives the plug-in's /is admin commands through console lines on a StandIn server, checking both
 * the printed text, built with t and f from language keys, and the database state left behind.
 * Each test opens its own StandIn in a fresh temporary directory and closes it through
 * try-with-resources, so no island, player or file carries over. The last two tests edit a
 * settings or level file and check that startup or reload reads it.
 */
package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zalrano.ZalraNoIsland.StandIn.f;
import static org.zalrano.ZalraNoIsland.StandIn.t;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zalrano.ZalraNoIsland.database.DatabaseManager;
import org.zalrano.ZalraNoIsland.log.LogManager;

/** The /is admin sub-commands, the console's addexp, and reload. */
class AdminTest {
    @TempDir
    Path dir;

    @Test
    void expLevelListResetAndProfessionCommands() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve");
            s.island("Steve", "normal");
            UUID id = s.player("Steve").getUniqueId();
            DatabaseManager db = s.plugin().getDatabaseManager();
            // Checked before "op Steve", so the refusal shows that the admin commands require
            // operator rights.
            assertTrue(s.text("Steve /is admin list").contains(t("no-permission-admin")));
            s.run("op Steve");

            assertTrue(s.text("Steve /is admin addexp Steve 50").contains(f("admin-addexp-success-admin", "player", "Steve", "exp", "50")));
            // The console form answers with its own message key, and console log lines are printed
            // with a "[log] " prefix.
            assertTrue(s.text("/is admin addexp Steve 25").contains("[log] " + f("console-addexp-success", "player", "Steve", "exp", "25")));
            // Both grants add to the same island: 50 from Steve plus 25 from the console gives 75.
            assertEquals(75, db.getPlayerIsland(id).getIslandExp());
            // From the console, an unknown player is reported as having no island, while the
            // player form two lines below reports that the name is not online.
            assertTrue(s.text("/is admin addexp Ghost 25").contains("[log] " + f("console-player-no-island", "player", "Ghost")));
            assertTrue(s.text("Steve /is admin addexp Steve x").contains(t("exp-must-be-number")));
            assertTrue(s.text("Steve /is admin addexp Nobody 5").contains(f("player-not-online-name", "player", "Nobody")));

            assertTrue(s.text("Steve /is admin setlevel Steve 3").contains(f("admin-setlevel-success-admin", "player", "Steve", "level", "3")));
            assertTrue(s.text("Steve /is admin setlevel Steve -1").contains(t("level-negative-not-allowed")));
            s.run("Steve /is admin testexp Steve");
            // testexp adds 10000 to the 75 already there, and the earlier setlevel left the
            // experience untouched, hence 10075.
            assertEquals(10075, db.getPlayerIsland(id).getIslandExp());
            assertTrue(s.text("Steve /is admin list").contains(f("admin-list-line", "player", "Steve", "type", "normal", "level", "3", "exp", "10075")));
            assertTrue(s.text("Steve /is admin reset Steve").contains(f("admin-reset-success", "player", "Steve")));
            assertEquals(0, db.getPlayerIsland(id).getIslandLevel());
            assertEquals(0, db.getPlayerIsland(id).getIslandExp());
            assertTrue(s.text("Steve /is admin reset Nobody").contains(f("admin-player-not-found", "player", "Nobody")));

            s.run("Steve /is admin setprof Steve Tank");
            // The profession name is stored lower-cased: "Tank" becomes "tank".
            assertEquals("tank", db.getPlayerProfession(id));
            assertTrue(s.text("Steve /is admin resetprof Steve").contains(f("admin-reset-prof-success-admin", "player", "Steve")));
            assertNull(db.getPlayerProfession(id));
            assertTrue(s.text("Steve /is admin checklisteners").contains(t("checklisteners-done")));
            assertTrue(s.text("Steve /is admin nosuch").contains(f("unknown-admin-subcommand", "name", "nosuch")));
        }
    }

    @Test
    void worldBuildBypassBossDeleteAndKickCommands() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "join Alex", "op Steve");
            s.island("Steve", "normal");
            // With a player name, tpworld moves that player; the next line, without one, moves the
            // sender.
            assertTrue(s.text("Steve /is admin tpworld Alex zalranoIslands").contains(f("admin-tpworld-success-admin", "player", "Alex", "world", "zalranoIslands")));
            assertEquals("zalranoIslands", s.player("Alex").getWorld().getName());
            s.run("Steve /is admin tpworld world");
            assertEquals("world", s.player("Steve").getWorld().getName());
            assertTrue(s.text("Steve /is admin tpworld nope").contains(f("admin-tpworld-world-not-found", "world", "nope")));

            // Alex is moved into world first so that the block placed below falls in the world
            // being locked.
            s.run("tp Alex world 0 65 0");
            assertTrue(s.text("Steve /is admin notbuild world").contains(f("admin-nobuild-enabled", "world", "world")));
            // notbuild toggles: the first call locks building and cancels Alex's placement, the
            // second lifts the lock.
            assertTrue(s.text("place Alex 3 64 3 STONE").contains("[Alex place cancelled]"));
            assertTrue(s.text("Steve /is admin notbuild world").contains(f("admin-nobuild-disabled", "world", "world")));
            assertFalse(s.text("place Alex 3 64 3 STONE").contains("cancelled"));

            assertTrue(s.text("Steve /is admin bypass on").contains(t("admin-bypass-on")));
            assertTrue(s.plugin().getPluginRegister().getAdminBypassManager().isBypassing(s.player("Steve").getUniqueId()));
            // A bare bypass after "on" turns it off, as the manager check below confirms.
            assertTrue(s.text("Steve /is admin bypass").contains(t("admin-bypass-off")));
            assertFalse(s.plugin().getPluginRegister().getAdminBypassManager().isBypassing(s.player("Steve").getUniqueId()));

            // Steve goes home first so that the boss is summoned in zalranoIslands, where the next
            // line looks for it.
            s.run("Steve /is home", "Steve /is admin boss 1");
            // entityId throws an AssertionError when no zombie is found, so this line fails the
            // test unless the boss spawned.
            s.entityId("zalranoIslands", EntityType.ZOMBIE);
            // delete only opens a confirmation, so the island must still exist afterwards.
            assertTrue(s.text("Steve /is admin delete Steve").contains(t("admin-delete-confirm-title")));
            assertTrue(s.plugin().getDatabaseManager().hasPlayerIsland(s.player("Steve").getUniqueId()));
            assertTrue(s.text("Steve /is admin kick Steve").contains("[Steve kicked] " + t("kicked-by-admin")));
        }
    }

    /** LogManager keeps the setting in a static field; it is emptied as a fresh load of the plug-in would find it. */
    @Test
    void verboseLogsShowTheReloadDetail() throws Exception {
        Field cached = LogManager.class.getDeclaredField("cachedVerbose");
        cached.setAccessible(true);
        cached.set(null, null);
        // The settings file is written into the plug-in's data folder before the server starts,
        // copied from the resource with verbose switched on; if the resource lacks "verbose:
        // false" exactly, replace changes nothing and the assertion below fails.
        Path settings = Files.createDirectories(dir.resolve("plugins/ZalraNoIsland")).resolve("settings.yml");
        Files.writeString(settings, Files.readString(Path.of("src/main/resources/settings.yml")).replace("verbose: false", "verbose: true"));
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "op Steve");
            assertTrue(s.text("Steve /is admin reload").contains(t("log-level-config-loaded")));
        } finally {
            // Cleared again in finally, even when an assertion fails, so later tests in the same
            // JVM do not inherit the cached value.
            cached.set(null, null);
        }
    }

    @Test
    void reloadReadsTheLevelFileAgain() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "op Steve");
            s.island("Steve", "normal");
            // Before the edit the island is below effects_level 2, so the effects menu does not
            // open.
            assertFalse(s.text("Steve /is effects").contains("opens"));
            Path file = s.plugin().getDataFolder().toPath().resolve("island-level.yml");
            // The file is changed on disk while the server runs, then reloaded on the next line so
            // the plug-in reads the new value.
            Files.writeString(file, Files.readString(file).replace("effects_level: 2", "effects_level: 0"));
            assertTrue(s.text("Steve /is admin reload").contains(t("admin-reload-success")));
            assertTrue(s.text("Steve /is effects").contains("[Steve opens] " + t("gui-effects-title")));
        }
    }
}
