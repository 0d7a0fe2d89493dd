/*
 * Shows the viewer's talent tree for their chosen profession in a 27-slot menu. open reads the
 * profession from the database manager: with none set it sends the player to ProfessionGUI, and
 * with a profession the config does not know it reports the feature as disabled. Otherwise it puts
 * a header with the profession name and description in slot 0. It then places up to five talent
 * books, built by nodeItem from the player's current levels, in slots 10 to 14, and a back barrier
 * in slot 26.
 */
package org.zalrano.ZalraNoIsland.gui;

import java.util.ArrayList;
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
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.config.TalentConfig;

/**
 * 显示玩家职业天赋的 GUI。
 */
public class TalentsGUI {
    private final ZalraNoIsland plugin;

    /**
     * The Holder records which profession the menu was opened for, next to the inventory, which
     * must be set with setInventory after creation.
     */
    public static class Holder implements InventoryHolder {
        public final String profession;
        private Inventory inventory;
        public Holder(String p) { this.profession = p; }
        @Override public Inventory getInventory() { return inventory; }
        public void setInventory(Inventory inv) { this.inventory = inv; }
    }

    public TalentsGUI(ZalraNoIsland plugin) { this.plugin = plugin; }

    public void open(Player player) {
        String prof = plugin.getDatabaseManager().getPlayerProfession(player.getUniqueId());
        if (prof == null || prof.isEmpty()) {
            player.sendMessage(Lang.t("prof-not-chosen"));
            new ProfessionGUI(plugin).open(player);
            return;
        }
        // The config is built anew on every open, so the menu reflects whatever TalentConfig reads
        // at that moment.
        TalentConfig cfg = new TalentConfig(plugin);
        TalentConfig.ProfessionDef pd = cfg.getProfession(prof);
        if (pd == null) { player.sendMessage(Lang.t("feature-disabled")); return; }

        Holder holder = new Holder(prof);
        Inventory inv = Bukkit.createInventory(holder, 27, Lang.t("gui-talents-title"));
        holder.setInventory(inv);
        GuiUtils.fillBackground(inv, Material.GRAY_STAINED_GLASS_PANE);

        // 当前等级映射
        Map<String, Integer> levels = plugin.getDatabaseManager().getPlayerTalents(player.getUniqueId());

        // 头部职业信息
        try {
            ItemStack header = new ItemStack(Material.PAPER);
            ItemMeta hm = header.getItemMeta();
            // If header building throws, the error is swallowed and the rest of the menu still
            // builds; a null profession name shows as an empty title after the §e prefix.
            hm.setDisplayName("\u00a7e" + (pd.name != null ? pd.name : ""));
            List<String> hl = new ArrayList<>();
            if (pd.desc != null && !pd.desc.isEmpty()) {
                for (String line : pd.desc) hl.add("\u00a77" + line);
            }
            hm.setLore(hl);
            header.setItemMeta(hm);
            inv.setItem(0, header);
        } catch (Throwable ignored) {}

        // 填充天赋项（从 slot 10 开始）
        int i = 10;
        for (Map.Entry<String, TalentConfig.NodeDef> e : pd.nodes.entrySet()) {
            // Nodes are placed in pd.nodes iteration order, and once i reaches 15 the loop stops,
            // so only the first five nodes (slots 10 to 14) appear.
            if (i >= 15) break; // 限制显示前几条以适配布局
            String key = e.getKey();
            TalentConfig.NodeDef nd = e.getValue();
            // A talent missing from the player's level map counts as level 0, so the next level
            // priced is 1.
            int cur = levels.getOrDefault(key, 0);
            int next = cur + 1;
            double price = 0D;
            // Both lists are indexed by the target level minus one. A node at level 2 looks up
            // index 2 for level 3, which needs at least 3 entries; a shorter or null list leaves
            // the price at 0 and the required island level at 0.
            if (nd.pricePerLevel != null && nd.pricePerLevel.size() >= next) {
                price = nd.pricePerLevel.get(next - 1);
            }
            int reqLvl = 0;
            if (nd.reqIslandLevel != null && nd.reqIslandLevel.size() >= next) {
                reqLvl = nd.reqIslandLevel.get(next - 1);
            }
            inv.setItem(i++, nodeItem(key, nd.name, cur, nd.maxLevel, nd.note, price, reqLvl));
        }

        // 返回按钮
        try {
            ItemStack back = new ItemStack(Material.BARRIER);
            ItemMeta im = back.getItemMeta();
            im.setDisplayName(Lang.t("gui-back"));
            back.setItemMeta(im);
            // Unlike the node items, the back button gets no lore or localized name here; it takes
            // slot 26, the last slot.
            inv.setItem(inv.getSize() - 1, back);
        } catch (Throwable ignored) {}

        player.openInventory(inv);
    }

    /**
     * Renders one talent as a book whose display name fills {name}, {level} and {max} in the
     * language template. Below max, the lore shows the next price with two decimals in US format
     * (1500 becomes "1500.00"), the required island level and two upgrade hints; at or above max
     * it shows only the maxed line. The talent key ends the lore in gray italic and is also stored
     * as the localized name.
     */
    private ItemStack nodeItem(String key, String name, int level, int max, String note, double nextPrice, int reqLevel) {
        ItemStack it = new ItemStack(Material.BOOK);
        ItemMeta im = it.getItemMeta();
        im.setDisplayName(Lang.t("gui-effect-display")
                .replace("{name}", name)
                .replace("{level}", String.valueOf(level))
                .replace("{max}", String.valueOf(max)));
        List<String> lore = new ArrayList<>();
        if (note != null && !note.isEmpty()) {
            lore.add("\u00a77" + note);
        }
        if (level < max) {
            String priceLine = Lang.t("item-price").replace("{price}", String.format(Locale.US, "%.2f", nextPrice));
            lore.add(priceLine);
            lore.add(Lang.t("talent-need-island-level").replace("{level}", String.valueOf(reqLevel)));
            lore.add(Lang.t("gui-talent-upgrade-tip"));
            lore.add(Lang.t("gui-effect-left-upgrade"));
        } else {
            lore.add(Lang.t("gui-effect-maxed"));
        }
        lore.add("\u00a77\u00a7o" + key);
        im.setLore(lore);
        try { im.setLocalizedName(key); } catch (Throwable ignored) {}
        it.setItemMeta(im);
        return it;
    }
}
