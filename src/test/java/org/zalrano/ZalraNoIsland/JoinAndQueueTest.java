/*
 * Checks the first-join money grant and the island generation queue through StandIn. The queue
 * test sends several create lines within one tick via s.server.line, then reads the joined output
 * of the following lines. It checks the messages, the balances after the price is charged, and
 * which players end up with an island.
 */
package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zalrano.ZalraNoIsland.StandIn.f;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** First-join money and the island generation queue (FirstJoinGrantListener, IslandGenerationQueue). */
class JoinAndQueueTest {
    @TempDir
    Path dir;

    @Test
    void theFirstJoinOnlyGrantsMoney() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            // The first join grants 1000.00.
            assertTrue(s.text("join Steve").contains("[Steve] " + f("first-join-grant", "amount", "1000.00")));
            // A rejoin after quitting gives no second grant.
            assertFalse(s.text("quit Steve", "join Steve").contains("[Steve] " + f("first-join-grant", "amount", "1000.00")));
            assertTrue(s.text("money Steve").contains("[money] Steve 1000.0"));
        }
    }

    @Test
    void theQueueBuildsOneIslandAtATimeAndChargesItsPrice() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            // Bob's balance is set to 100, below the price checked later.
            s.run("join Steve", "join Alex", "join Bob", "money Bob 100");
            // Three requests in one tick: Alex asks twice, then leaves before his turn.
            s.server.line("Steve /is create desert");
            s.server.line("Alex /is create normal");
            String twice = s.text("Alex /is create normal", "quit Alex", "Bob /is create mycel", "wait 20");
            // Alex's repeat request is told he is already queued at position 2, behind Steve.
            assertTrue(twice.contains("[Alex] " + f("queue-already-in-queue", "position", "2")), twice);
            // Bob asks for mycel with 100 and is told 500.00 is needed.
            assertTrue(twice.contains("[Bob] " + f("not-enough-money", "amount", "500.00")), twice);
            // Steve went from 1000 to 800, so the desert island cost 200.
            assertTrue(s.text("money Steve").contains("[money] Steve 800.0"));
            assertEquals("zalranoIslands", s.player("Steve").getWorld().getName());
            // Alex quit before his turn, so no island was made for him.
            assertFalse(s.plugin().getDatabaseManager().hasPlayerIsland(s.server.getOfflinePlayer("Alex").getUniqueId()));
            assertFalse(s.plugin().getDatabaseManager().hasPlayerIsland(s.player("Bob").getUniqueId()));
        }
    }
}
