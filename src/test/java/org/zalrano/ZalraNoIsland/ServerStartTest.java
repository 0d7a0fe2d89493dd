package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerStartTest {
    @TempDir
    Path dir;

    @Test
    void enablesFromPluginYmlAndAnswersHelp() throws Exception {
        String help, log;
        try (StandIn s = new StandIn(dir)) {
            help = s.text("join Steve", "Steve /is help");
            for (String w : new String[] {"zalranoIslands", "zalranoIslands_nether", "zalranoIslands_end"}) assertNotNull(Bukkit.getWorld(w), w);
            log = s.all();
        }
        assertTrue(log.contains("[server] ZalraNoIsland enabled"), log);
        assertFalse(log.contains("Exception") || log.contains("\tat "), log);
        assertTrue(help.lines().filter(l -> l.startsWith("[Steve] ")).count() >= 20, help);
        assertFalse(help.matches("(?s).*\\[Steve\\] help-line-\\d+.*"), help);
    }
}
