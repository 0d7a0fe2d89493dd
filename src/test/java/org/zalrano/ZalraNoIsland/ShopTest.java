/*
 * Drives a player through the shop screens. balance() reads money and slotOf() finds where an item
 * sits, and other tests reuse both. From the balances asserted here, gold buys for 50 and sells
 * for 25, and diamond buys for 300.
 */
package org.zalrano.ZalraNoIsland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zalrano.ZalraNoIsland.StandIn.t;

import java.nio.file.Path;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zalrano.ZalraNoIsland.config.Lang;

/** First-join money, /is money, and the shop: categories, buying, selling, too little money. */
class ShopTest {
    @TempDir
    Path dir;

    /**
     * Reads the balance through the plugin's economy for the online player with that name.
     */
    static double balance(StandIn s, String name) { return s.plugin().getPluginRegister().getEconomy().getBalance(s.player(name)); }

    /** The slot of the first item of that material on the open screen. */
    static int slotOf(StandIn s, String name, Material m) {
        Inventory inv = s.player(name).getOpenInventory().getTopInventory();
        for (int i = 0; i < inv.getSize(); i++) if (inv.getItem(i) != null && inv.getItem(i).getType() == m) return i;
        throw new AssertionError("no " + m + " on the screen of " + name + ":\n" + s.text("inv " + name));
    }

    @Test
    void firstJoinPaysOnceAndMoneyShowsTheBalance() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            String join = s.text("join Steve");
            assertTrue(join.contains(ChatColor.stripColor(Lang.f("first-join-grant", Map.of("amount", "1000.00")))), join);
            assertEquals(1000.0, balance(s, "Steve"));
            // The later join is not a first join, so the balance stays 10 and no second grant is
            // paid.
            s.run("money Steve 10", "quit Steve", "join Steve");
            assertEquals(10.0, balance(s, "Steve"));
            // Here a balance of 10 is shown as 10.0, unlike the grant message's 1000.00.
            assertTrue(s.text("Steve /is money").contains(ChatColor.stripColor(Lang.f("money-balance", Map.of("amount", "10.0", "currency", s.plugin().getPluginRegister().getEconomy().currencyNamePlural())))));
        }
    }

    @Test
    void categoriesOpenAndLeftBuysRightSells() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve");
            s.island("Steve", "normal");
            assertTrue(s.text("Steve /is shop").contains("[Steve opens] " + t("gui-shop-categories-title")));
            // Clicking the diamond on the categories screen opens the ores category, whose name is
            // checked exactly as written.
            String ores = s.text("click Steve " + slotOf(s, "Steve", Material.DIAMOND));
            assertTrue(ores.contains("[Steve opens] " + ChatColor.stripColor(Lang.f("gui-shop-category-title", Map.of("name", "矿物资源")))), ores);
            int gold = slotOf(s, "Steve", Material.GOLD_INGOT);

            assertTrue(s.text("click Steve " + gold + " left").contains(ChatColor.stripColor(Lang.f("shop-buy-success", Map.of("item", "GOLD_INGOT")))));
            // One gold ingot costs 50: 1000 - 50 = 950.
            assertEquals(950.0, balance(s, "Steve"));
            assertTrue(s.player("Steve").getInventory().contains(Material.GOLD_INGOT, 1));

            assertTrue(s.text("click Steve " + gold + " right").contains(ChatColor.stripColor(Lang.f("sell-success", Map.of("item", "GOLD_INGOT", "price", "25.00")))));
            // Selling pays 25: 950 + 25 = 975, and the ingot is gone.
            assertEquals(975.0, balance(s, "Steve"));
            assertFalse(s.player("Steve").getInventory().contains(Material.GOLD_INGOT));
            // With no gold left to sell, the click is refused and the balance stays the same.
            assertTrue(s.text("click Steve " + gold + " right").contains(t("no-item-to-sell")));
            assertEquals(975.0, balance(s, "Steve"));
            // A named gold ingot is not sold as a plain one.
            ItemStack named = new ItemStack(Material.GOLD_INGOT);
            ItemMeta meta = named.getItemMeta();
            meta.setDisplayName("Medal");
            named.setItemMeta(meta);
            s.player("Steve").getInventory().addItem(named);
            assertTrue(s.text("click Steve " + gold + " right").contains(t("no-item-to-sell")));
            assertEquals(975.0, balance(s, "Steve"));
            // With a full inventory the gold bought drops at the buyer's feet.
            s.run("give Steve DIRT 2304");
            // Sent straight to the server, because only the dropped item matters and not the
            // output.
            s.server.line("click Steve " + gold + " left");
            // Any gold ingot item lying in the buyer's world satisfies the check.
            assertTrue(s.player("Steve").getWorld().getEntities().stream().anyMatch(e -> e instanceof Item i && i.getItemStack().getType() == Material.GOLD_INGOT));

            // Too little money: refused, nothing taken, nothing given.
            s.run("money Steve 10");
            // The category screen is still open, so the diamond is looked up there again.
            int diamond = slotOf(s, "Steve", Material.DIAMOND);
            // Diamond costs 300 against a balance of 10.
            assertTrue(s.text("click Steve " + diamond + " left").contains(ChatColor.stripColor(Lang.f("not-enough-money", Map.of("amount", "300.00")))));
            assertEquals(10.0, balance(s, "Steve"));
            assertFalse(s.player("Steve").getInventory().contains(Material.DIAMOND));
        }
    }
}
