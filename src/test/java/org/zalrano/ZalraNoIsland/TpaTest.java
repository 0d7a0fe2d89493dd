/*
 * Sends a teleport request from Alex to Steve through the menu screens and checks both answers. An
 * accept moves Alex to where Steve stands and uses the request up. A deny leaves Alex in place,
 * tells both players, and also uses the request up.
 */
package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zalrano.ZalraNoIsland.StandIn.f;
import static org.zalrano.ZalraNoIsland.StandIn.t;

import java.nio.file.Path;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A request sent from the TPA screen (main menu slot 24) is answered with /is tpaaccept or /is tpadeny. */
class TpaTest {
    @TempDir
    Path dir;

    @Test
    void requestFromTheScreenIsAcceptedOrDenied() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "join Alex");
            Location home = s.island("Steve", "normal");
            assertTrue(s.text("Steve /is tpaaccept").contains(t("no-pending-tpa")));
            s.run("Alex /is", "click Alex 24");
            // Slot 0 of the TPA screen sends the request to Steve, the one other player online.
            String sent = s.text("click Alex 0");
            assertTrue(sent.contains(f("tpa-request-sent", "player", "Steve")) && sent.contains(f("tpa-request-received", "player", "Alex")), sent);
            assertTrue(s.text("Steve /is tpaaccept").contains(f("tpa-accepted-self", "player", "Alex")));
            // Steve is still at his island spawn, so Alex lands on its block column.
            assertEquals(home.getBlockX(), s.player("Alex").getLocation().getBlockX());
            assertEquals(home.getBlockZ(), s.player("Alex").getLocation().getBlockZ());
            assertTrue(s.text("Steve /is tpaaccept").contains(t("no-pending-tpa")));

            // Alex is moved to the main world first, so the deny can be seen to leave him there.
            s.run("tp Alex world 0 65 0", "Alex /is", "click Alex 24", "click Alex 0");
            String deny = s.text("Steve /is tpadeny");
            assertTrue(deny.contains(t("tpa-denied-self")) && deny.contains(f("tpa-denied-notify-requester", "player", "Steve")), deny);
            assertEquals("world", s.player("Alex").getWorld().getName());
            assertTrue(s.text("Steve /is tpadeny").contains(t("no-pending-tpa")));
        }
    }
}
