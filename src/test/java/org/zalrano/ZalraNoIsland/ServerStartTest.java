/*
 * Starts the plugin and checks that the three island worlds and the economy exist, and that help
 * shows its title and nineteen lines. After shutdown the log must report completion and contain no
 * stack trace. The second test checks that a query's statement closes with its result set, and
 * that 200 queued async inserts are in the SQLite file after close.
 */
package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.database.DatabaseManager;

class ServerStartTest {
    @TempDir
    Path dir;

    @Test
    void enablesFromPluginYmlAnswersHelpAndDisablesOnStop() throws Exception {
        String help, log;
        try (StandIn s = new StandIn(dir)) {
            help = s.text("join Steve", "Steve /is help");
            for (String w : new String[] {"zalranoIslands", "zalranoIslands_nether", "zalranoIslands_end"}) assertNotNull(Bukkit.getWorld(w), w);
            assertNotNull(s.plugin().getPluginRegister().getEconomy());
            // Closing inside the block lets the full log be read after shutdown;
            // try-with-resources then calls close a second time.
            s.close();
            log = s.all();
        }
        assertTrue(log.contains("[server] ZalraNoIsland enabled"), log);
        assertTrue(log.contains("[log] " + ChatColor.stripColor(Lang.t("log-shutdown-complete"))), log);
        // A tab followed by "at " marks the frames of a printed stack trace.
        assertFalse(log.contains("Exception") || log.contains("\tat "), log);
        assertTrue(help.contains("[Steve] " + ChatColor.stripColor(Lang.t("help-title"))), help);
        for (int i = 1; i <= 19; i++) assertTrue(help.contains("[Steve] " + ChatColor.stripColor(Lang.t("help-line-" + i))), help);
    }

    @Test
    void queriesCloseTheirStatementsAndQueuedWritesLandBeforeDisable() throws Exception {
        Statement st;
        try (StandIn s = new StandIn(dir)) {
            DatabaseManager db = s.plugin().getDatabaseManager();
            try (ResultSet rs = db.executeQuery("SELECT 1")) { st = rs.getStatement(); }
            // Closing the ResultSet must also have closed the statement that produced it.
            assertTrue(st.isClosed());
            for (int i = 0; i < 200; i++)
                db.executeUpdateAsync("INSERT INTO island_members (island_uuid, player_uuid, player_name, role, join_time) VALUES ('i', ?, 'p', 'member', 0)", "p" + i);
        }
        // A separate JDBC connection opened after close counts only the rows that reached the file
        // before disable.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/ZalraNoIsland/zalrano_islands.db"));
                ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM island_members")) {
            assertEquals(200, rs.getInt(1));
        }
    }
}
