/*
 * Sets talent levels straight in the database and checks their effects through console lines on
 * one island. Hits on a zombie echo their damage on the action bar, fall damage shrinks, and a
 * move gives haste. A sneaking click on the block under the spawn lays cobblestone eight blocks
 * out, but only once bridge_macro is set. The bridge spends the player's own blocks, and a visitor
 * on another player's island builds nothing and keeps them.
 */
package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zalrano.ZalraNoIsland.StandIn.at;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zalrano.ZalraNoIsland.config.Lang;

/** Talent levels acting in fights, on damage, on moving and on sneak-clicks (TalentsListener, TalentService). */
class TalentsTest {
    @TempDir
    Path dir;

    /**
     * Copies Steve's stored talents into a mutable map before changing one key, so talents set
     * earlier stay when the whole map is saved back; always acts on Steve.
     */
    private static void talent(StandIn s, String key, int level) {
        Map<String, Integer> m = new HashMap<>(s.plugin().getDatabaseManager().getPlayerTalents(s.player("Steve").getUniqueId()));
        m.put(key, level);
        s.plugin().getDatabaseManager().savePlayerTalents(s.player("Steve").getUniqueId(), m);
    }

    /**
     * Formats with one decimal in US style so the decimal point does not follow the default
     * locale; a damage of 5.5 gives dmg 5.5 and hearts 2.8.
     */
    private static String dealt(double dmg) {
        return ChatColor.stripColor(Lang.f("actionbar-damage", Map.of("dmg", String.format(java.util.Locale.US, "%.1f", dmg), "hearts", String.format(java.util.Locale.US, "%.1f", dmg / 2))));
    }

    @Test
    void talentsRaiseDamageLowerHarmAndGiveHaste() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve");
            Location home = s.island("Steve", "normal");
            s.run("spawn zalranoIslands " + at(home, 2, 0, 0) + " ZOMBIE");
            String hit = "attack Steve " + s.entityId("zalranoIslands", EntityType.ZOMBIE) + " 5";
            assertTrue(s.text(hit).contains("[Steve actionbar] " + dealt(5)));
            talent(s, "melee_damage", 5);
            assertTrue(s.text(hit).contains("[Steve actionbar] " + dealt(5.5)));

            talent(s, "damage_reduction", 4);
            s.run("damage Steve FALL 10");
            // From 20 health a 10-point fall leaves 12, so level 4 cuts the 10 points to 8.
            assertEquals(12.0, s.player("Steve").getHealth(), 1e-9);

            talent(s, "haste", 2);
            s.run("tp Steve zalranoIslands " + at(home, 1, 0, 0));
            // The teleport counts as a move, after which status lists haste at level 2.
            assertTrue(s.text("status Steve").contains("FAST_DIGGING 2"));
        }
    }

    @Test
    void sneakClicksBuildABridge() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve");
            Location home = s.island("Steve", "normal");
            s.run("give Steve COBBLESTONE 16", "sneak Steve true");
            s.run("interact Steve " + at(home, 0, -1, 0));
            assertEquals(Material.AIR, home.getBlock().getRelative(0, -1, 8).getType());
            talent(s, "bridge_macro", 1);
            s.run("interact Steve " + at(home, 0, -1, 0));
            assertEquals(Material.COBBLESTONE, home.getBlock().getRelative(0, -1, 8).getType());
        }
    }

    @Test
    void theBridgeTakesItsBlocksAndStaysOffAnotherIsland() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "join Alex");
            Location home = s.island("Steve", "normal");
            talent(s, "bridge_macro", 1);
            s.run("give Steve COBBLESTONE 3", "sneak Steve true", "interact Steve " + at(home, 0, -1, 0));
            assertFalse(s.player("Steve").getInventory().contains(Material.COBBLESTONE));
            // Only three blocks were given, so all three are spent and the line from one to eight
            // blocks out holds exactly three.
            assertTrue(s.text("count zalranoIslands " + at(home, 0, -1, 1) + " " + at(home, 0, -1, 8)).contains("COBBLESTONE=3"));
            // Alex's talent is saved directly because talent() only ever changes Steve.
            s.plugin().getDatabaseManager().savePlayerTalents(s.player("Alex").getUniqueId(), Map.of("bridge_macro", 1));
            s.run("tp Alex zalranoIslands " + at(home, 2, 0, 0), "give Alex COBBLESTONE 3", "sneak Alex true", "interact Alex " + at(home, 2, -1, 0));
            assertFalse(s.text("count zalranoIslands " + at(home, 2, -1, 1) + " " + at(home, 2, -1, 8)).contains("COBBLESTONE"));
            assertTrue(s.player("Alex").getInventory().contains(Material.COBBLESTONE, 3));
        }
    }
}
