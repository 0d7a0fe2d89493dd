/*
 * Builds and opens a 27-slot lucky-draw menu for one player. open reads the lucky config from the
 * plugin register and creates the inventory owned by a fresh Holder. It fills the background with
 * grey panes, then lays four tier icons, a price icon and a back button over them before showing
 * the menu. describeTier turns the config's weight and reward maps into lore lines, and icon wraps
 * a material, name and lore into a stack.
 */
package org.zalrano.ZalraNoIsland.gui;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.config.LuckyConfig;

public class LuckyGUI {
    private final ZalraNoIsland plugin;
    /**
     * Marks an inventory as belonging to this menu; its inventory reference stays null until open
     * sets it after the inventory is created.
     */
    public static class Holder implements org.bukkit.inventory.InventoryHolder { private org.bukkit.inventory.Inventory inventory; @Override public org.bukkit.inventory.Inventory getInventory() { return inventory; } public void setInventory(org.bukkit.inventory.Inventory inv) { this.inventory = inv; } }

    public LuckyGUI(ZalraNoIsland plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        LuckyConfig cfg = plugin.getPluginRegister().getLuckyConfig();
        Holder holder = new Holder();
        // The holder has to exist before createInventory is called, so the inventory is attached
        // back to it only afterward, on the next line.
        Inventory inv = Bukkit.createInventory(holder, 27, Lang.t("gui-lucky-title"));
        holder.setInventory(inv);
        // The background goes in first so that the setItem calls below replace the panes in their
        // own slots and leave the rest grey.
        fillDecorations(inv);
        // Tier icons
        inv.setItem(11, icon(Material.PAPER, Lang.t("gui-lucky-common"), describeTier(cfg, LuckyConfig.Tier.COMMON)));
        inv.setItem(13, icon(Material.GOLD_INGOT, Lang.t("gui-lucky-rare"), describeTier(cfg, LuckyConfig.Tier.RARE)));
        inv.setItem(15, icon(Material.DIAMOND, Lang.t("gui-lucky-valuable"), describeTier(cfg, LuckyConfig.Tier.VALUABLE)));
        // Slot 22 is the centre of the bottom row, directly below the rare icon at 13; the other
        // tiers sit at 11 and 15 in the middle row.
        inv.setItem(22, icon(Material.NETHER_STAR, Lang.t("gui-lucky-special"), describeTier(cfg, LuckyConfig.Tier.SPECIAL)));

        // Info center
        inv.setItem(4, icon(Material.EMERALD, Lang.t("gui-lucky-single-purchase"), java.util.List.of(
                Lang.f("gui-lucky-price", java.util.Map.of("price", String.format(java.util.Locale.US, "%.2f", cfg.getPricePerDraw()))),
                Lang.t("gui-lucky-click-to-draw"))));
        // Back button
        try {
            // The back button goes in the last slot (27 − 1 = 26, bottom right). Any failure while
            // building it is swallowed, so the menu still opens, just without this button.
            org.bukkit.inventory.ItemStack back = new org.bukkit.inventory.ItemStack(org.bukkit.Material.BARRIER);
            org.bukkit.inventory.meta.ItemMeta im = back.getItemMeta();
            im.setDisplayName(org.zalrano.ZalraNoIsland.config.Lang.t("gui-back"));
            java.util.List<String> lore = new java.util.ArrayList<>();
            lore.add("§7点击返回");
            im.setLore(lore);
            // The localized name "back" tags the item; if setting it fails, the display name and
            // lore are still applied.
            try { im.setLocalizedName("back"); } catch (Throwable ignored) {}
            back.setItemMeta(im);
            inv.setItem(inv.getSize() - 1, back);
        } catch (Throwable ignored) {}

        player.openInventory(inv);
    }

    private ItemStack icon(Material m, String name, java.util.List<String> lore) {
        ItemStack it = new ItemStack(m);
        ItemMeta im = it.getItemMeta();
        im.setDisplayName(name);
        im.setLore(lore);
        it.setItemMeta(im);
        return it;
    }

    private java.util.List<String> describeTier(LuckyConfig cfg, LuckyConfig.Tier t) {
        java.util.List<String> lore = new java.util.ArrayList<>();
        Double w = cfg.getTierWeights().get(t);
        // A tier missing from the weight map shows as 0.0, and a tier with no reward list shows a
        // count of 0, so every tier icon gets exactly three lore lines.
        lore.add(Lang.f("gui-lucky-weight", Map.of("weight", String.valueOf(w == null ? 0D : w))));
        java.util.List<LuckyConfig.Reward> list = cfg.getTierRewards().get(t);
        lore.add(Lang.f("gui-lucky-reward-count", Map.of("count", String.valueOf(list == null ? 0 : list.size()))));
        lore.add(Lang.t("gui-lucky-description"));
        return lore;
    }

    private void fillDecorations(Inventory inv) {
        GuiUtils.fillBackground(inv, Material.GRAY_STAINED_GLASS_PANE);
    }
}
