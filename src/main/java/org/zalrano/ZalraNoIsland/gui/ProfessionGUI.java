/*
 * Lets a player pick one of five professions from a 27-slot menu, but only while the database
 * holds no profession for them; otherwise it just sends a message. The choices fill slots 10 to
 * 14, each with its key as localized name and as the last lore line. Their descriptions come from
 * language entries read by loreFor. A back barrier fills slot 26.
 */
package org.zalrano.ZalraNoIsland.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.Lang;

public class ProfessionGUI {

    private final ZalraNoIsland plugin;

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

    public ProfessionGUI(ZalraNoIsland plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        // Single-choice enforcement
        String prof = plugin.getDatabaseManager().getPlayerProfession(player.getUniqueId());
        // A null or empty profession means none has been chosen yet; any other value ends here
        // without opening the menu.
        if (prof != null && !prof.isEmpty()) {
            player.sendMessage(Lang.f("prof-already-chosen", Map.of("prof", prof)));
            return;
        }
        Holder holder = new Holder();
        Inventory inv = Bukkit.createInventory(holder, 27, Lang.t("gui-prof-title"));
        holder.setInventory(inv);
        fillDecorations(inv);

        // The keys fighter, tank, archer, builder and healer also form the language lookups, for
        // example prof-tank, prof-tank-base and prof-tank-desc1.
        add(inv, 10, Material.IRON_SWORD, Lang.t("prof-fighter"), "fighter", loreFor("fighter"));
        add(inv, 11, Material.NETHERITE_CHESTPLATE, Lang.t("prof-tank"), "tank", loreFor("tank"));
        add(inv, 12, Material.BOW, Lang.t("prof-archer"), "archer", loreFor("archer"));
        add(inv, 13, Material.BRICKS, Lang.t("prof-builder"), "builder", loreFor("builder"));
        add(inv, 14, Material.GOLDEN_APPLE, Lang.t("prof-healer"), "healer", loreFor("healer"));

        // Back button
        try {
            // The whole back button is wrapped so that a failure only leaves slot 26 showing the
            // background.
            ItemStack back = new ItemStack(Material.BARRIER);
            ItemMeta im = back.getItemMeta();
            im.setDisplayName(Lang.t("gui-back"));
            java.util.List<String> lore = new java.util.ArrayList<>();
            lore.add(Lang.t("gui-back-lore"));
            im.setLore(lore);
            try {
                im.setLocalizedName("back");
            } catch (Throwable ignored) {}
            back.setItemMeta(im);
            inv.setItem(inv.getSize()-1, back);
        } catch (Throwable ignored) {}
        player.openInventory(inv);
    }

    private void add(Inventory inv, int slot, Material mat, String name, String key, java.util.List<String> descLore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        // If the item has no meta, it is placed bare, without name, lore or key.
        if (meta != null) {
            meta.setDisplayName(name);
            java.util.List<String> lore = new java.util.ArrayList<>();
            if (descLore != null && !descLore.isEmpty()) {
                lore.addAll(descLore);
            }
            // Profession key as the last lore line
            lore.add("§7§o" + key);
            meta.setLore(lore);
            try {
                // A failure here is ignored; the key still remains as the last lore line.
                meta.setLocalizedName(key);
            } catch (Throwable ignored) {}
            it.setItemMeta(meta);
        }
        inv.setItem(slot, it);
    }

    private java.util.List<String> loreFor(String profKey) {
        java.util.List<String> lore = new java.util.ArrayList<>();
        // One-time only notice
        lore.add(ChatColor.GRAY + Lang.t("prof-one-time"));
        // Optional short intro if localized
        try {
            String baseKey = "prof-" + profKey + "-base";
            String raw = Lang.raw(baseKey);
            // An entry counts as present only when raw returns something other than null or the
            // key itself; then a blank line and the yellow intro follow the one-time notice.
            if (raw != null && !raw.equals(baseKey)) {
                String line = Lang.t(baseKey);
                lore.add("");
                lore.add(ChatColor.YELLOW + line);
            }
        } catch (Throwable ignored) {}
        // Up to 8 stacked description lines
        for (int i = 1; i <= 8; i++) {
            String k = "prof-" + profKey + "-desc" + i;
            String raw = Lang.raw(k);
            // Lines are read as desc1, desc2 and so on, and the first missing index stops the
            // loop: with desc1 and desc2 defined but desc3 absent, two lines are added even if
            // desc4 exists.
            if (raw == null || raw.equals(k)) break;
            String line = Lang.t(k);
            lore.add(ChatColor.DARK_GRAY + "- " + ChatColor.WHITE + line);
        }
        return lore;
    }

    private void fillDecorations(Inventory inv) {
        GuiUtils.fillBackground(inv, Material.GRAY_STAINED_GLASS_PANE);
    }
}
