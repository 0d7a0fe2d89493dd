/*
 * Checks that the tank profession raises max health from 20 to 24 only when the player joins again
 * or respawns, and that resetting it brings back 20. It also checks that switching professions off
 * in settings.yml and reloading stops the raise for a player who is given the profession
 * afterwards.
 */
package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfessionAttributeTest {
    @TempDir
    Path dir;

    /** /is admin setprof only stores the profession; the listener applies it at the next join or respawn. */
    @Test
    void professionAttributesReturnOnJoinAndRespawn() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "join Alex", "join Bob", "op Steve", "Steve /is admin setprof Steve tank", "Steve /is admin setprof Alex tank");
            // Still 20 right after setprof, because nothing has applied the profession yet.
            assertEquals(20.0, s.player("Steve").getMaxHealth());
            s.run("quit Steve", "join Steve");
            assertEquals(24.0, s.player("Steve").getMaxHealth());
            s.run("die Alex", "respawn Alex", "wait 2");
            assertEquals(24.0, s.player("Alex").getMaxHealth());
            s.run("Steve /is admin resetprof Alex", "die Alex", "respawn Alex", "wait 2");
            assertEquals(20.0, s.player("Alex").getMaxHealth());

            Path settings = dir.resolve("plugins/ZalraNoIsland/settings.yml");
            // The file is edited as plain text, so the replace only matches if settings.yml holds
            // exactly this two-line block with a two-space indent; otherwise nothing changes and
            // the last assertion fails.
            Files.writeString(settings, Files.readString(settings).replace("professions:\n  enabled: true", "professions:\n  enabled: false"));
            s.plugin().getPluginRegister().getSettingsConfig().reload();
            s.run("Steve /is admin setprof Bob tank", "quit Bob", "join Bob");
            assertEquals(20.0, s.player("Bob").getMaxHealth());
        }
    }
}
