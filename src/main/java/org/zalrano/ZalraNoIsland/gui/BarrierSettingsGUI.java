/*
 * Opens a 27-slot menu for choosing the barrier colour of one island owner. The Holder stores the
 * owner's UUID next to the inventory, so the menu carries whose barrier is being set. Each colour
 * item is tagged with the localized name "color:<KEY>" and the back button with "back", so items
 * can be told apart without relying on display text that comes from the language file.
 */
package org.zalrano.ZalraNoIsland.gui;

import java.util.Arrays;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.Lang;

/**
 * GUI to choose barrier color for an island owner.
 */
public class BarrierSettingsGUI {
    private final ZalraNoIsland plugin;

    public BarrierSettingsGUI(ZalraNoIsland plugin) { this.plugin = plugin; }

    /**
     * ownerUuid is assigned in open before the inventory is created; set must be called before
     * getInventory returns anything but null.
     */
    public static class Holder implements InventoryHolder {
        public UUID ownerUuid;
        private Inventory inv;
        @Override public Inventory getInventory() { return inv; }
        public void set(Inventory i){ this.inv = i; }
    }

    public void open(Player player, UUID ownerUuid) {
        Holder h = new Holder();
        h.ownerUuid = ownerUuid;
        Inventory inv = Bukkit.createInventory(h, 27, Lang.t("gui-barrier-title"));
        h.set(inv);

        // Six colour choices fill slots 10 to 15 of the middle row; RAINBOW uses magenta glass as
        // its icon.
        add(inv, 10, Material.WHITE_STAINED_GLASS, Lang.t("gui-barrier-color-white"), "WHITE");
        add(inv, 11, Material.RED_STAINED_GLASS, Lang.t("gui-barrier-color-red"), "RED");
        add(inv, 12, Material.BLUE_STAINED_GLASS, Lang.t("gui-barrier-color-blue"), "BLUE");
        add(inv, 13, Material.LIME_STAINED_GLASS, Lang.t("gui-barrier-color-green"), "GREEN");
        add(inv, 14, Material.YELLOW_STAINED_GLASS, Lang.t("gui-barrier-color-yellow"), "YELLOW");
        add(inv, 15, Material.MAGENTA_STAINED_GLASS, Lang.t("gui-barrier-color-rainbow"), "RAINBOW");

        // back
        try {
            // Any Throwable while building the back item is swallowed, so slot 26, the last slot,
            // stays empty but the menu still opens.
            ItemStack back = new ItemStack(Material.BARRIER);
            ItemMeta m = back.getItemMeta(); m.setDisplayName(Lang.t("gui-back")); m.setLocalizedName("back"); back.setItemMeta(m);
            inv.setItem(26, back);
        } catch (Throwable ignored) {}

        player.openInventory(inv);
    }

    /**
     * Display name and lore come from the language file, while the localized name "color:" + key
     * holds the fixed colour key, for example "color:RED".
     */
    private void add(Inventory inv, int slot, Material mat, String displayName, String key) {
        ItemStack it = new ItemStack(mat);
        ItemMeta m = it.getItemMeta(); m.setDisplayName(displayName); m.setLore(Arrays.asList(Lang.t("gui-barrier-click-to-set"))); m.setLocalizedName("color:" + key); it.setItemMeta(m);
        inv.setItem(slot, it);
    }
}
