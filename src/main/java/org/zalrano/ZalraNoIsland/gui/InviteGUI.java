/*
 * Opens a 54-slot chest that lists the heads of online players the opener could invite. Candidates
 * are players other than the opener who have no world in WorldDataManager and no invite in
 * InviteManager. A first pass checks whether any candidate exists and, if none does, sends a
 * message instead of opening. If that check throws, the error is swallowed and the GUI still
 * opens, possibly with no heads. A second pass places one head per candidate, and a barrier tagged
 * "back" takes the last slot.
 */
package org.zalrano.ZalraNoIsland.gui;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.Lang;

/**
 * 邀请成员 GUI（列出在线、无岛且未被邀请的玩家头像）
 */
public class InviteGUI {
    /**
     * Gives access to the plugin register, whose world-data and invite managers decide who counts
     * as a candidate.
     */
    private final ZalraNoIsland plugin;

    public InviteGUI(ZalraNoIsland plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        // 在线无岛且未被邀请者统计（前置）
        try {
            // Uses the same three filters as the filling loop below, but stops at the first match
            // because only existence matters here.
            boolean hasCandidate = false;
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getUniqueId().equals(player.getUniqueId())) continue;
                if (plugin.getPluginRegister().getWorldDataManager().hasPlayerWorld(p.getUniqueId())) continue;
                if (plugin.getPluginRegister().getInviteManager().getInvite(p.getUniqueId()) != null) continue;
                hasCandidate = true;
                break;
            }
            if (!hasCandidate) {
                player.sendMessage(Lang.t("invite-no-online-candidates"));
                return;
            }
        } catch (Throwable ignored) {
        }

        // The holder is created first because createInventory needs it, and setInventory then
        // links it back to the finished inventory.
        Holder holder = new Holder();
        Inventory inv = Bukkit.createInventory(holder, 54, Lang.t("gui-invite-title"));
        holder.setInventory(inv);
        GuiUtils.fillBackground(inv, Material.GRAY_STAINED_GLASS_PANE);

        int slot = 0;
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getUniqueId().equals(player.getUniqueId())) continue; // 排除自己
            // 排除已有岛的玩家
            if (plugin.getPluginRegister().getWorldDataManager().hasPlayerWorld(p.getUniqueId())) continue;
            // 排除已经被邀请的
            if (plugin.getPluginRegister().getInviteManager().getInvite(p.getUniqueId()) != null) continue;

            // Heads fill from slot 0 in online-player order, over the background panes. The loop
            // stops once 53 slots are used, leaving the last one to the back button.
            inv.setItem(slot++, headOf(p));
            // For example, with 60 candidates, 53 heads fill slots 0 to 52 and the rest are not
            // shown.
            if (slot >= inv.getSize() - 1) break;
        }

        // 返回键（放在最后一个格子）
        try {
            // The whole button sits in its own try, so a failure here still lets the inventory
            // open without a back button.
            ItemStack back = new ItemStack(Material.BARRIER);
            ItemMeta im = back.getItemMeta();
            im.setDisplayName(Lang.t("gui-back"));
            java.util.List<String> lore = new java.util.ArrayList<>();
            lore.add(Lang.t("gui-invite-back-lore"));
            im.setLore(lore);
            try {
                // Sets the tag "back" in a nested try, so a failure here still keeps the name and
                // lore already set.
                im.setLocalizedName("back");
            } catch (Throwable ignored) {
            }
            back.setItemMeta(im);
            inv.setItem(inv.getSize() - 1, back);
        } catch (Throwable ignored) {
        }

        player.openInventory(inv);
    }

    /**
     * Builds a player head owned by p, named with a green colour code before the player's name,
     * and adds two lore lines from Lang.
     */
    private ItemStack headOf(Player p) {
        ItemStack it = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta sm = (SkullMeta) it.getItemMeta();
        sm.setOwningPlayer(p);
        sm.setDisplayName("§a" + p.getName());
        java.util.List<String> lore = new java.util.ArrayList<>();
        lore.add(Lang.t("gui-invite-lore"));
        lore.add(Lang.t("gui-invite-head-lore-primary"));
        sm.setLore(lore);
        it.setItemMeta(sm);
        return it;
    }

    /**
     * Marks an inventory as the invite GUI and keeps a reference back to it; it holds no other
     * state.
     */
    public static class Holder implements InventoryHolder {
        private Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }

        public void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }
    }
}
