/*
 * Opens a 27-slot settings menu for a given island owner, with one barrier-settings entry at slot
 * 11 and a back barrier at slot 26. Both items carry a plain key, barrier or back, as their
 * localized name. The Holder keeps the owner's UUID together with the inventory.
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

public class MoreSettingsGUI {
    private final ZalraNoIsland plugin;
    public static class Holder implements InventoryHolder {
        public UUID ownerUuid; private Inventory inv; @Override public Inventory getInventory(){return inv;} public void set(Inventory i){this.inv=i;}
    }
    public MoreSettingsGUI(ZalraNoIsland plugin){this.plugin=plugin;}

    public void open(Player player, UUID ownerUuid){
        Holder h = new Holder();
        h.ownerUuid = ownerUuid;
        Inventory inv = Bukkit.createInventory(h, 27, Lang.t("gui-main-menu-settings"));
        // The holder must be linked before the menu opens, or its getInventory returns null.
        h.set(inv);
        add(inv, 11, org.bukkit.Material.WHITE_STAINED_GLASS, Lang.t("gui-more-settings-barrier"), "barrier");
        // Back button
        try {
            // If building the back button throws, the menu still opens, just without it.
            org.bukkit.inventory.ItemStack back = new org.bukkit.inventory.ItemStack(org.bukkit.Material.BARRIER);
            org.bukkit.inventory.meta.ItemMeta m = back.getItemMeta();
            m.setDisplayName(org.zalrano.ZalraNoIsland.config.Lang.t("gui-back"));
            m.setLocalizedName("back");
            back.setItemMeta(m);
            inv.setItem(inv.getSize()-1, back);
        } catch (Throwable ignored) {}
        player.openInventory(inv);
    }
    /**
     * Places one entry whose lore is the shared click-to-open hint and whose localized name is the
     * key passed in, such as barrier.
     */
    private void add(Inventory inv, int slot, Material mat, String name, String key){
        ItemStack it = new ItemStack(mat);
        ItemMeta m = it.getItemMeta();
        m.setDisplayName(name);
        m.setLore(Arrays.asList(Lang.t("gui-click-to-open")));
        m.setLocalizedName(key);
        it.setItemMeta(m);
        inv.setItem(slot, it);
    }
}
