/*
 * Renders a paged 54-slot leaderboard in one of two categories: island level or combined wealth.
 * open normalizes the category and page and records them in a Holder that owns the inventory. It
 * then draws the background, the bottom-row tabs, the back button and the page arrows, and fills
 * slots 0-44 with one player head per island for the requested page. Both rankings load every
 * island from the database on each open and sort in memory. The wealth ranking also sums the
 * economy balances of the owner and every member. Failed lookups are swallowed and fall back to a
 * zero balance, the UUID in place of a name, or a default member count.
 */
package org.zalrano.ZalraNoIsland.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.database.DatabaseManager;
import org.zalrano.ZalraNoIsland.database.PlayerIslandData;

/**
 * 排行榜 GUI：
 * - 支持等级排行榜、财富排行榜（两个分类，可切换）
 */
public class LeaderboardGUI {
    private final ZalraNoIsland plugin;

    /** 简单的持有者：保存当前分类与页码 */
    public static class Holder implements InventoryHolder {
        /**
         * Category and page are kept on the holder so the view's state travels with the open
         * inventory. The constructor clamps the page so it is never negative.
         */
        public final String category; // "level" | "wealth"
        public final int page;        // 0-based
        private Inventory inventory;
        public Holder(String category, int page) { this.category = category; this.page = Math.max(0, page); }
        @Override public Inventory getInventory() { return inventory; }
        public void setInventory(Inventory inventory) { this.inventory = inventory; }
    }

    public LeaderboardGUI(ZalraNoIsland plugin) { this.plugin = plugin; }

    /** 打开默认：等级榜第一页 */
    public void open(Player player) { open(player, "level", 0); }

    /** 打开指定分类 */
    public void open(Player player, String category) { open(player, category, 0); }

    /** 打开指定分类与页码 */
    public void open(Player player, String category, int page) {
        // A null, empty or unknown category falls back to 'level'. Matching uses the lowercased
        // value, so 'WEALTH' opens the wealth board.
        String cat = category == null || category.isEmpty() ? "level" : category.toLowerCase();
        if (!"level".equals(cat) && !"wealth".equals(cat)) cat = "level";
        // The page has no upper bound. A page past the last entry opens with an empty ranking area
        // but working tabs and arrows.
        Holder holder = new Holder(cat, Math.max(0, page));
        String titleKey = "level".equals(cat) ? "gui-leaderboard-title-level" : "gui-leaderboard-title-wealth";
        String title;
        // A hard-coded title is used if the translation lookup throws.
        try { title = Lang.t(titleKey); } catch (Throwable t) { title = "level".equals(cat) ? "§a岛屿等级榜" : "§a岛屿财富榜"; }
        // The title shows the 1-based page number, so page 0 is shown as '#1'.
        Inventory inv = Bukkit.createInventory(holder, 54, title + " §7#" + (holder.page + 1));
        holder.setInventory(inv);

        // 背景装饰
        fillDecorations(inv);
        // 分类切换 + 导航按钮
        addCategorySwitcher(inv, cat);
        // Bottom row layout: 45 is the level tab, 46 the wealth tab, 48 previous, 49 back and 50
        // next. Ranking entries only use slots 0-44, so they never overwrite these buttons.
        addNavigation(inv, cat, holder.page);

        // 渲染当前分类
        if ("level".equals(cat)) renderLevel(inv, holder.page); else renderWealth(inv, holder.page);

        player.openInventory(inv);
    }

    // ----------------------------------------------------------------
    // 框架/导航
    // ----------------------------------------------------------------
    private void fillDecorations(Inventory inv) {
        GuiUtils.fillBackground(inv, Material.GRAY_STAINED_GLASS_PANE);
    }

    /**
     * Marks the active tab with a '» ' prefix and shows the switch tip only on the inactive tab.
     * The localized names 'cat:level' and 'cat:wealth' give each tab a fixed key apart from its
     * translated label.
     */
    private void addCategorySwitcher(Inventory inv, String current) {
        // 等级榜按钮（45）
        ItemStack level = new ItemStack(Material.EXPERIENCE_BOTTLE);
        ItemMeta m1 = level.getItemMeta();
        // When getItemMeta returns null, the item is still placed, just without a name, key or
        // lore.
        if (m1 != null) {
            String name;
            try { name = Lang.t("gui-leaderboard-tab-level"); } catch (Throwable t) { name = "§e等级榜"; }
            if ("level".equals(current)) name = "§a» " + name;
            m1.setDisplayName(name);
            try { m1.setLocalizedName("cat:level"); } catch (Throwable ignore) {}
            List<String> lore = new ArrayList<>();
            if (!"level".equals(current)) lore.add(Lang.t("gui-leaderboard-switch-tip"));
            m1.setLore(lore);
            level.setItemMeta(m1);
        }
        inv.setItem(45, level);

        // 财富榜按钮（46）
        ItemStack wealth = new ItemStack(Material.EMERALD);
        ItemMeta m2 = wealth.getItemMeta();
        if (m2 != null) {
            String name;
            try { name = Lang.t("gui-leaderboard-tab-wealth"); } catch (Throwable t) { name = "§e财富榜"; }
            if ("wealth".equals(current)) name = "§a» " + name;
            m2.setDisplayName(name);
            try { m2.setLocalizedName("cat:wealth"); } catch (Throwable ignore) {}
            List<String> lore = new ArrayList<>();
            if (!"wealth".equals(current)) lore.add(Lang.t("gui-leaderboard-switch-tip"));
            m2.setLore(lore);
            wealth.setItemMeta(m2);
        }
        inv.setItem(46, wealth);

        // 返回按钮（49）
        ItemStack back = new ItemStack(Material.BARRIER);
        ItemMeta bm = back.getItemMeta();
        if (bm != null) {
            try { bm.setDisplayName(Lang.t("gui-back")); } catch (Throwable t) { bm.setDisplayName("§c返回"); }
            try { bm.setLocalizedName("back"); } catch (Throwable ignore) {}
            back.setItemMeta(bm);
        }
        inv.setItem(49, back);
    }

    /**
     * Both arrows are always shown, even on page 0 or past the last entry. Nothing here checks
     * whether a previous or next page exists.
     */
    private void addNavigation(Inventory inv, String category, int page) {
        // 上一页（48）
        ItemStack prev = new ItemStack(Material.ARROW);
        ItemMeta pm = prev.getItemMeta();
        if (pm != null) {
            pm.setDisplayName(Lang.t("gui-nav-prev"));
            try { pm.setLocalizedName("nav:prev"); } catch (Throwable ignore) {}
            prev.setItemMeta(pm);
        }
        inv.setItem(48, prev);

        // 下一页（50）
        ItemStack next = new ItemStack(Material.ARROW);
        ItemMeta nm = next.getItemMeta();
        if (nm != null) {
            nm.setDisplayName(Lang.t("gui-nav-next"));
            try { nm.setLocalizedName("nav:next"); } catch (Throwable ignore) {}
            next.setItemMeta(nm);
        }
        inv.setItem(50, next);
    }

    // ----------------------------------------------------------------
    // 等级榜
    // ----------------------------------------------------------------
    private void renderLevel(Inventory inv, int page) {
        DatabaseManager db = plugin.getDatabaseManager();
        List<PlayerIslandData> all = new ArrayList<>();
        // A failing query keeps the empty list, and a null result becomes an empty list, so the
        // page renders with no entries instead of failing.
        try { all = db.listAllPlayerIslands(); } catch (Throwable ignored) {}
        if (all == null) all = Collections.emptyList();
        // 排序：等级降序 -> 经验降序
        all.sort(Comparator
            .comparingInt(PlayerIslandData::getIslandLevel).reversed()
            .thenComparing(Comparator.comparingLong(PlayerIslandData::getIslandExp).reversed())
        );
        // Islands are sorted by level descending, with ties broken by experience descending. Each
        // page shows 45 entries in slots 0-44. For example, page 2 with 100 islands gives start 90
        // and end 100, filling slots 0-9 with ranks 91-100. A start beyond the list size makes the
        // loop run zero times.
        int start = page * 45;
        int end = Math.min(all.size(), start + 45);
        for (int i = start; i < end; i++) {
            PlayerIslandData d = all.get(i);
            int slot = i - start;
            // The rank is the global 1-based position in the sorted list, not the slot number.
            inv.setItem(slot, buildLevelEntry(i + 1, d));
        }
    }

    private ItemStack buildLevelEntry(int rank, PlayerIslandData d) {
        ItemStack it = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            String ownerName = safeName(d.getPlayerUuid());
            meta.setDisplayName("§f#" + rank + " §a" + ownerName);
            List<String> lore = new ArrayList<>();
            lore.add(Lang.f("gui-rank-level", Map.of("level", String.valueOf(d.getIslandLevel()))));
            lore.add(Lang.f("gui-rank-exp", Map.of("exp", String.valueOf(d.getIslandExp()))));
            // If the member query fails, the count stays 0, so the line shows 1 (the owner alone).
            int members = 0;
            try { members = plugin.getDatabaseManager().listIslandMemberUuids(d.getPlayerUuid()).size(); } catch (Throwable ignore) {}
            // The owner is counted on top of the listed members, so 3 members show as 4.
            lore.add(Lang.f("gui-rank-members", Map.of("count", String.valueOf(1 + Math.max(0, members)))));
            meta.setLore(lore);
            it.setItemMeta(meta);
        }
        return it;
    }

    // ----------------------------------------------------------------
    // 财富榜
    // ----------------------------------------------------------------
    private void renderWealth(Inventory inv, int page) {
        Economy eco = plugin.getPluginRegister().getEconomy();
        // Without an economy no balances can be read. A single barrier with the no-economy message
        // goes in slot 22, the middle of the entry area, and no ranking is drawn.
        if (eco == null) {
            ItemStack it = new ItemStack(Material.BARRIER);
            ItemMeta m = it.getItemMeta();
            if (m != null) { m.setDisplayName(Lang.t("no-economy")); it.setItemMeta(m); }
            inv.setItem(22, it);
            return;
        }
        DatabaseManager db = plugin.getDatabaseManager();
        List<PlayerIslandData> all = new ArrayList<>();
        try { all = db.listAllPlayerIslands(); } catch (Throwable ignored) {}
        if (all == null) all = Collections.emptyList();
        // 计算总资金（岛主 + 成员）
        List<WealthEntry> list = new ArrayList<>();
        for (PlayerIslandData d : all) {
            // Adds the owner's balance and then each member's balance. If a lookup throws
            // part-way, the sum collected so far is kept rather than dropping the island.
            double sum = 0.0;
            try {
                sum += safeBalance(d.getPlayerUuid());
                List<UUID> members = db.listIslandMemberUuids(d.getPlayerUuid());
                for (UUID mu : members) sum += safeBalance(mu);
            } catch (Throwable ignored) {}
            list.add(new WealthEntry(d.getPlayerUuid(), sum));
        }
        // Sorted by total descending. Equal totals keep the database order because List.sort is
        // stable.
        list.sort(Comparator.comparingDouble((WealthEntry w) -> w.total).reversed());

        // Paging works as in renderLevel: 45 entries per page, with the global index mapped to
        // slots 0-44.
        int start = page * 45;
        int end = Math.min(list.size(), start + 45);
        for (int i = start; i < end; i++) {
            WealthEntry e = list.get(i);
            int slot = i - start;
            inv.setItem(slot, buildWealthEntry(i + 1, e));
        }
    }

    private ItemStack buildWealthEntry(int rank, WealthEntry e) {
        ItemStack it = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            String ownerName = safeName(e.ownerUuid);
            meta.setDisplayName("§f#" + rank + " §a" + ownerName);
            List<String> lore = new ArrayList<>();
            // The total is shown with two decimals in US format, so 12345.6 becomes '12345.60'.
            lore.add(Lang.f("gui-rank-total-wealth", Map.of("amount", String.format(Locale.US, "%.2f", e.total))));
            // The member count is queried again here. If that fails, the member line is left out
            // rather than shown as zero.
            try {
                int members = plugin.getDatabaseManager().listIslandMemberUuids(e.ownerUuid).size();
                lore.add(Lang.f("gui-rank-members", Map.of("count", String.valueOf(1 + Math.max(0, members)))));
            } catch (Throwable ignore) {}
            meta.setLore(lore);
            it.setItemMeta(meta);
        }
        return it;
    }

    // ----------------------------------------------------------------
    // 工具
    // ----------------------------------------------------------------
    private String safeName(UUID uuid) {
        // Returns the server's known name for the UUID, or the UUID string when the name is null
        // or empty or the lookup throws.
        try {
            OfflinePlayer op = plugin.getServer().getOfflinePlayer(uuid);
            String n = op != null ? op.getName() : null;
            if (n != null && !n.isEmpty()) return n;
        } catch (Throwable ignore) {}
        return uuid.toString();
    }

    private double safeBalance(UUID uuid) {
        // A missing economy or any lookup error counts as a zero balance, so that player adds
        // nothing to an island's total and does not break it.
        try {
            Economy eco = plugin.getPluginRegister().getEconomy();
            if (eco == null) return 0.0;
            OfflinePlayer op = plugin.getServer().getOfflinePlayer(uuid);
            return eco.getBalance(op);
        } catch (Throwable ignored) { return 0.0; }
    }

    /**
     * Pairs an island owner with the summed balance used for sorting and display.
     */
    private static final class WealthEntry {
        final UUID ownerUuid;
        final double total;
        WealthEntry(UUID ownerUuid, double total) { this.ownerUuid = ownerUuid; this.total = total; }
    }
}
