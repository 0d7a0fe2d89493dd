/*
 * Checks the /is effects screen: it opens only from island level 2, left clicks buy permanent
 * upgrades up to their maximum, and right clicks buy temporary flight or timed effects, with the
 * duration typed in chat. Balances are read through ShopTest's helper and effect levels straight
 * from the database. Levels are forced by changing the stored island or effects and saving them
 * back. The effects reach the player only on the 100-tick pass, so those checks poll with the
 * helper below.
 */
package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zalrano.ZalraNoIsland.StandIn.f;
import static org.zalrano.ZalraNoIsland.StandIn.t;

import java.nio.file.Path;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zalrano.ZalraNoIsland.database.DatabaseManager;

/** /is effects: the level gate, permanent upgrades, temporary fly and timed effects. */
class EffectsTest {
    @TempDir
    Path dir;

    /** Sets the island level of the player's own island in the database. */
    static void setLevel(StandIn s, String name, int level) {
        DatabaseManager db = s.plugin().getDatabaseManager();
        // Reads the stored island, changes its level and saves the record that setLevel returns,
        // all in one chain.
        db.savePlayerIsland(db.getPlayerIsland(s.player(name).getUniqueId()).setLevel(level));
    }

    /** Waits, at most one effects pass, until the condition holds. */
    private static boolean until(StandIn s, BooleanSupplier c) {
        // At most 22 waits of 5 ticks each, 110 ticks in all, just over one 100-tick pass; the
        // final check decides the result.
        for (int i = 0; i < 22 && !c.getAsBoolean(); i++) s.waitTicks(5);
        return c.getAsBoolean();
    }

    @Test
    void levelGateThenUpgradesChargeUntilTheMaximum() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve");
            s.island("Steve", "normal");
            UUID id = s.player("Steve").getUniqueId();
            DatabaseManager db = s.plugin().getDatabaseManager();
            String gate = s.text("Steve /is effects");
            // Below level 2 the refusal names level 2, and no screen opens.
            assertTrue(gate.contains(f("effects-level-not-enough", "level", "2")) && !gate.contains("opens"), gate);

            setLevel(s, "Steve", 2);
            assertTrue(s.text("Steve /is effects").contains("[Steve opens] " + t("gui-effects-title")));
            // A left click on slot 10 buys the health upgrade, leaving 500 and health level 1.
            assertTrue(s.text("click Steve 10 left").contains(t("upgrade-success")));
            assertEquals(500.0, ShopTest.balance(s, "Steve"));
            assertEquals(1, db.getIslandEffects(id).healthLevel);

            // The next health level costs 800.00, more than the 500 left, so neither the money nor
            // the level changes.
            assertTrue(s.text("click Steve 10 left").contains(f("not-enough-money", "amount", "800.00")));
            assertEquals(500.0, ShopTest.balance(s, "Steve"));
            assertEquals(1, db.getIslandEffects(id).healthLevel);

            DatabaseManager.IslandEffects eff = db.getIslandEffects(id);
            // Strength is set to 2 in storage so that slot 16 is already at its maximum, and the
            // click takes no money.
            eff.strengthLevel = 2;
            db.saveIslandEffects(id, eff);
            assertTrue(s.text("click Steve 16 left").contains(t("level-maxed")));
            assertEquals(500.0, ShopTest.balance(s, "Steve"));
            // The effects pass (every 100 ticks) gives the owner the hearts bought.
            assertTrue(until(s, () -> s.player("Steve").getMaxHealth() == 22.0));
        }
    }

    @Test
    void rightClickBuysTemporaryFlyAndTimedEffects() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve");
            s.island("Steve", "normal");
            setLevel(s, "Steve", 2);
            s.run("Steve /is effects");
            // A right click on slot 24 buys 15 minutes of flight and leaves 900; a second purchase
            // while the flight is active is refused and costs nothing.
            assertTrue(s.text("click Steve 24 right").contains(f("fly-purchase-success", "minutes", "15")));
            assertEquals(900.0, ShopTest.balance(s, "Steve"));
            assertTrue(s.text("click Steve 24 right").contains(f("fly-already-active", "time", "")));
            assertEquals(900.0, ShopTest.balance(s, "Steve"));
            // Health has no timed form.
            assertTrue(s.text("click Steve 10 right").contains(t("health-temp-not-supported")));

            // Speed for a time asked in chat: a time not offered is refused, 30 minutes cost 30 x 1.2.
            assertTrue(s.text("click Steve 12 right").contains(f("temp-duration-prompt", "options", "[30, 60, 180, 720]")));
            // 7 is not among 30, 60, 180 and 720, so the chat answer is refused and no speed level
            // is stored.
            assertTrue(s.text("chat Steve 7", "wait 2").contains(f("unsupported-minutes", "minutes", "7")));
            assertEquals(0, s.plugin().getDatabaseManager().getActiveTempEffectLevel(s.player("Steve").getUniqueId(), "speed"));
            // A second right-click before the answer asks again; the answer buys once.
            s.run("Steve /is effects", "click Steve 12 right", "Steve /is effects", "click Steve 12 right");
            assertTrue(s.text("chat Steve 30", "wait 2").contains(f("temp-effect-purchased", "key", "speed", "minutes", "30")));
            // Two prompts but one answer: 900 − 30 × 1.2 = 864, and speed level 1 is stored only
            // once.
            assertEquals(864.0, ShopTest.balance(s, "Steve"), 0.001);
            assertEquals(1, s.plugin().getDatabaseManager().getActiveTempEffectLevel(s.player("Steve").getUniqueId(), "speed"));
            // The effects pass (every 100 ticks) lets the owner fly.
            assertTrue(until(s, () -> s.player("Steve").getAllowFlight()));
        }
    }
}
