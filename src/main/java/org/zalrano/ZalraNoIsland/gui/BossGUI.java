/*
 * Lists the configured boss levels in ascending order as nether-star icons in a 54-slot menu, with
 * a surrender button in slot 49 and a back button in slot 53. Each icon's lore shows the
 * difficulty and, when set, the money and island-exp requirements. The localized names
 * "level:<n>", "surrender" and "back" tag the items. The Holder here stores no inventory and only
 * marks the menu's type.
 */
package org.zalrano.ZalraNoIsland.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.BossConfig;
import org.zalrano.ZalraNoIsland.config.Lang;

public class BossGUI {
    private final ZalraNoIsland plugin;

    public BossGUI(ZalraNoIsland plugin) { this.plugin = plugin; }

    /**
     * getInventory always returns null; the holder only identifies the menu by its class.
     */
    public static class Holder implements InventoryHolder { @Override public Inventory getInventory() { return null; } }

    public void open(Player player) {
        Inventory inv = Bukkit.createInventory(new Holder(), 54, Lang.t("gui-boss-title"));
        // If the background fill fails, the menu still opens, just without the fill.
        try { GuiUtils.fillBackground(inv, Material.GRAY_STAINED_GLASS_PANE); } catch (Throwable ignored) {}

        BossConfig cfg = plugin.getPluginRegister().getBossConfig();
        // Levels are copied into a new list so they can be sorted; defined levels {5, 1, 3} appear
        // as 1, 3, 5.
        List<Integer> levels = new ArrayList<>(cfg.getDefinedLevels());
        Collections.sort(levels);

        int slot = 10;
        for (int lv : levels) {
            BossConfig.BossLevel bl = cfg.getLevel(lv);
            // A level with no definition is skipped without using up a slot.
            if (bl == null) continue;
            // Falls back from displayName to bossName and then to "Lv." plus the number, for
            // example "Lv.3".
            String name = bl.displayName != null ? bl.displayName : (bl.bossName != null ? bl.bossName : "Lv." + lv);
            ItemStack it = new ItemStack(Material.NETHER_STAR);
            ItemMeta meta = it.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(Lang.f("gui-boss-level-name", Map.of("level", String.valueOf(lv), "name", name)));
                List<String> lore = new ArrayList<>();
                lore.add(Lang.f("gui-boss-level-difficulty", Map.of("diff", String.valueOf(bl.difficulty))));
                // Shown only when the money requirement is enabled and positive. Locale.US fixes a
                // dot as the decimal separator and two decimals, so 1500 becomes "1500.00"
                // whatever the server locale.
                if (bl.requireMoneyEnabled && bl.requireMoneyAmount > 0.0D) {
                    lore.add(Lang.f("gui-boss-need-money", Map.of("amount", String.format(Locale.US, "%.2f", bl.requireMoneyAmount))));
                }
                if (bl.requireIslandExp > 0) { lore.add(Lang.f("gui-boss-need-exp", Map.of("exp", String.valueOf(bl.requireIslandExp)))); }
                lore.add(Lang.t("gui-boss-start-click"));
                meta.setLore(lore);
                // If setting the tag fails, the icon is still added, just without its "level:"
                // tag.
                try { meta.setLocalizedName("level:" + lv); } catch (Throwable ignored) {}
                it.setItemMeta(meta);
            }

            // Same row-wrapping as the biome menu, but it stops before slot 44. After slot 43,
            // slot becomes 44 and then jumps to 46, which ends the loop. This gives at most 28
            // icons in columns 2 to 8 of rows 2 to 5, leaving the bottom row free for the
            // surrender and back buttons.
            if (slot < inv.getSize()) inv.setItem(slot, it);
            slot++;
            if ((slot + 1) % 9 == 0) slot += 2;
            if (slot >= 44) break;
        }

        try {
            ItemStack surrender = new ItemStack(Material.BARRIER);
            ItemMeta m = surrender.getItemMeta();
            if (m != null) {
                m.setDisplayName(Lang.t("gui-boss-surrender"));
                m.setLore(List.of(Lang.t("gui-boss-surrender-desc")));
                m.setLocalizedName("surrender");
                surrender.setItemMeta(m);
            }
            inv.setItem(49, surrender);
        } catch (Throwable ignored) {}

        // A book rather than a barrier is used for back, since the barrier already marks
        // surrender.
        try {
            ItemStack back = new ItemStack(Material.BOOK);
            ItemMeta bm = back.getItemMeta();
            if (bm != null) { bm.setDisplayName(Lang.t("gui-back")); bm.setLocalizedName("back"); back.setItemMeta(bm); }
            inv.setItem(53, back);
        } catch (Throwable ignored) {}

        player.openInventory(inv);
    }
}
