/*
 * Builds a 54-slot chest menu listing the other online players as head items, with a back button
 * in the last slot. open first scans the online players, and if it finds no one besides the viewer
 * it sends a message and shows nothing. Otherwise it creates an inventory tagged with a new
 * Holder, fills the background, places heads from slot 0 onward and then opens the menu for the
 * viewer.
 */
package org.zalrano.ZalraNoIsland.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.Lang;

/**
 * 简易 TPA 列表 GUI：显示在线的其他玩家列表。
 */
public class TPAGUI {
    private final ZalraNoIsland plugin;

    /**
     * The Holder is passed to createInventory before the inventory exists, so setInventory must be
     * called right after creation; until then getInventory returns null.
     */
    public static class Holder implements InventoryHolder {
        private Inventory inventory;
        @Override public Inventory getInventory() { return inventory; }
        public void setInventory(Inventory inventory) { this.inventory = inventory; }
    }

    public TPAGUI(ZalraNoIsland plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        UUID playerId = player.getUniqueId();
        
        // 生成列表（仅包含在线且非自己）
        try {
            // This pre-check keeps an empty menu from being shown, but any Throwable thrown here
            // is ignored, and the method then goes on to build the menu anyway.
            boolean hasOtherOnline = false;
            for (Player p : plugin.getServer().getOnlinePlayers()) {
                if (p != null && p.isOnline() && !p.getUniqueId().equals(playerId)) { hasOtherOnline = true; break; }
            }
            if (!hasOtherOnline) {
                player.sendMessage(Lang.t("tpa-no-online-targets"));
                return;
            }
        } catch (Throwable t) { /* ignore */ }

        Holder holder = new Holder();
        Inventory inv = Bukkit.createInventory(holder, 54, Lang.t("gui-tpa-title"));
        holder.setInventory(inv);
        GuiUtils.fillBackground(inv, Material.GRAY_STAINED_GLASS_PANE);
        // Heads fill slots from 0 upward, and the loop stops once slot reaches 53 (size minus
        // one), so at most 53 heads fit and slot 53 stays free for the back button.
        int slot = 0;
        try {
            for (Player p : plugin.getServer().getOnlinePlayers()) {
                if (p == null || !p.isOnline() || p.getUniqueId().equals(playerId)) continue;
                ItemStack head = playerHead(p.getUniqueId());
                inv.setItem(slot++, head);
                if (slot >= inv.getSize() - 1) break;
            }
        } catch (Throwable t) { /* ignore */ }
        // This is written after the head loop, so it replaces the background pane in the last slot
        // even when the loop threw partway through.
        inv.setItem(inv.getSize() - 1, backItem());
        player.openInventory(inv);
    }

    private ItemStack playerHead(UUID uuid) {
        ItemStack it = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta sm = (SkullMeta) it.getItemMeta();
        OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
        if (op != null) sm.setOwningPlayer(op);
        // When op is null the display name falls back to the UUID text, so a head always gets a
        // readable name.
        String name = op != null ? op.getName() : uuid.toString();
        sm.setDisplayName("\u00a7a" + name);
        List<String> lore = new ArrayList<>();
        lore.add("\u00a77" + Lang.t("gui-tpa-click"));
        sm.setLore(lore);
        // The target's UUID string is stored as the localized name, giving each head a key for its
        // player that does not depend on the display name.
        sm.setLocalizedName(uuid.toString());
        it.setItemMeta(sm);
        return it;
    }

    private ItemStack backItem() {
        ItemStack it = new ItemStack(Material.BARRIER);
        ItemMeta im = it.getItemMeta();
        im.setDisplayName(Lang.t("gui-back"));
        List<String> lore = new ArrayList<>();
        lore.add(Lang.t("gui-back-lore"));
        im.setLore(lore);
        // The localized name "back" tags this button, and the try lets the item still be built if
        // that setter throws.
        try { im.setLocalizedName("back"); } catch (Throwable ignored) {}
        it.setItemMeta(im);
        return it;
    }

    private void fillDecorations(Inventory inv) {
        GuiUtils.fillBackground(inv, Material.GRAY_STAINED_GLASS_PANE);
    }
}
