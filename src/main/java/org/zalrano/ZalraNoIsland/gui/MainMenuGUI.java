/*
 * Renders a 36-slot island main menu whose buttons reflect the viewer's island state. open
 * resolves the island owner once, either the player or the island they belong to as a member,
 * loads its data, and passes both to add for each button. add asks buildLoreForKey for state lore
 * and tags each item with its function key, both as the last lore line and as the localized name.
 * Some buttons appear only when config allows it: TPA when enabled, PvP when its config is enabled
 * and a manager exists. Data failures degrade to lore without state rather than stopping the menu
 * from opening.
 */
package org.zalrano.ZalraNoIsland.gui;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.database.DatabaseManager;
import org.zalrano.ZalraNoIsland.register.PluginRegister;

/**
 * 岛屿功能主菜单。
 *
 * 作为玩家操作入口的核心 GUI，根据玩家岛屿数据动态渲染按钮及 lore，
 * 支持创建/管理岛屿、传送、Boss、玩法、商店、抽奖等功能。
 *
 * 物品 lore 与行为采用混合策略：
 * <ul>
 *   <li>{@link #buildLoreForKey} 生成动态 lore（反映玩家当前状态）</li>
 *   <li>物品 LocalizedName 存储功能 key</li>
 * </ul>
 */
public class MainMenuGUI {
    /** 插件主类，提供配置、数据库、经济等依赖。 */
    private final ZalraNoIsland plugin;

    /**
     * 主菜单 Holder，用于标识该 GUI 类型。
     */
    public static class Holder implements org.bukkit.inventory.InventoryHolder {
        private final ZalraNoIsland plugin;
        private org.bukkit.inventory.Inventory inventory;
        public Holder(ZalraNoIsland plugin) { this.plugin = plugin; }
        /** {@inheritDoc} */
        @Override public org.bukkit.inventory.Inventory getInventory() { return inventory; }
        /** 设置关联的 Inventory 实例。 */
        public void setInventory(org.bukkit.inventory.Inventory inv) { this.inventory = inv; }
    }

    /** 构造函数。 */
    public MainMenuGUI(ZalraNoIsland plugin) { this.plugin = plugin; }

    /**
     * 打开主菜单并根据玩家岛屿状态渲染所有按钮。
     * 布局分为：岛屿等级展示槽、上排功能键、中排系统键、下排玩法入口。
     */
    public void open(Player player) {
        // The holder is handed to createInventory, and setInventory links the inventory back to it
        // on the next lines; until then getInventory returns null.
        Holder holder = new Holder(plugin);
        org.bukkit.inventory.Inventory inv = Bukkit.createInventory(holder, 36, Lang.t("gui-main-menu-title"));
        holder.setInventory(inv);
        // Panes fill all 36 slots first; the buttons overwrite their slots, and every slot never
        // set below stays a pane.
        GuiUtils.fillBackground(inv, Material.GRAY_STAINED_GLASS_PANE);
        // 预取岛屿数据以实现按按钮的动态 lore
        java.util.UUID playerId = player.getUniqueId();
        DatabaseManager db = plugin.getDatabaseManager();
        java.util.UUID ownerUuid = null;
        org.zalrano.ZalraNoIsland.database.PlayerIslandData islandData = null;
        try {
            if (db != null) {
                // Ownership is checked first: an owner is their own island owner, otherwise the
                // member lookup gives the owner or null. Any exception leaves both ownerUuid and
                // islandData null, so every island-dependent button shows its no-island lore.
                boolean own = db.hasPlayerIsland(playerId);
                ownerUuid = own ? playerId : db.getIslandOwnerUuidForMember(playerId);
                if (ownerUuid != null) islandData = db.getPlayerIsland(ownerUuid);
            }
        } catch (Throwable ignored) {}
        // 岛屿等级信息（槽 0-1）
        addIslandLevelInfo(inv, player);
        // 岛屿/传送/设置相关按钮
        add(inv, 10, Material.GRASS_BLOCK, Lang.t("gui-main-menu-create"), "create", player, ownerUuid, islandData);
        add(inv, 11, Material.BOOK, Lang.t("gui-main-menu-info"), "info", player, ownerUuid, islandData);
        add(inv, 12, Material.COMPASS, Lang.t("gui-main-menu-home"), "home", player, ownerUuid, islandData);
        add(inv, 13, Material.RED_BED, Lang.t("gui-main-menu-setspawn"), "setspawn", player, ownerUuid, islandData);
        add(inv, 14, Material.PLAYER_HEAD, Lang.t("gui-main-menu-members"), "members", player, ownerUuid, islandData);
        add(inv, 15, Material.PAPER, Lang.t("gui-main-menu-invite"), "invite", player, ownerUuid, islandData);
        add(inv, 16, Material.REPEATER, Lang.t("gui-main-menu-rules"), "per", player, ownerUuid, islandData);
        // TPA 传送（仅当配置启用）
        try { if (plugin.getPluginRegister().getSettingsConfig().isTpaEnabled()) add(inv, 24, Material.ENDER_PEARL, Lang.t("gui-main-menu-tpa"), "tpa", player, ownerUuid, islandData); } catch (Throwable ignored) {}
        // 专业/商店/效果/抽奖/经济/设置
        add(inv, 25, Material.ENCHANTED_BOOK, Lang.t("gui-main-menu-profession"), "profession", player, ownerUuid, islandData);
        add(inv, 19, Material.EMERALD, Lang.t("gui-main-menu-shop"), "shop", player, ownerUuid, islandData);
        add(inv, 20, Material.NETHER_STAR, Lang.t("gui-main-menu-effects"), "effects", player, ownerUuid, islandData);
        add(inv, 21, Material.ENDER_CHEST, Lang.t("gui-main-menu-lucky"), "lucky", player, ownerUuid, islandData);
        add(inv, 22, Material.GOLD_INGOT, Lang.t("gui-main-menu-money"), "money", player, ownerUuid, islandData);
        add(inv, 23, Material.COMPARATOR, Lang.t("gui-main-menu-settings"), "settings", player, ownerUuid, islandData);
        // Boss 相关
        add(inv, 32, Material.NETHER_STAR, Lang.t("gui-main-menu-boss-summon"), "boss_summon", player, ownerUuid, islandData);
        // Summon (32) and surrender (33) share the bottom row with the spirit button at 30 and the
        // optional PvP button at 31. The keys "top", "spirit" and "pvp" have no case in
        // buildLoreForKey, so those buttons carry only the key line.
        add(inv, 33, Material.BARRIER, Lang.t("gui-main-menu-boss-surrender"), "boss_surrender", player, ownerUuid, islandData);
        // 排行榜
        add(inv, 26, Material.MAP, Lang.t("gui-main-menu-top"), "top", player, ownerUuid, islandData);
        // 岛灵控制
        add(inv, 30, Material.WITHER_SKELETON_SKULL, "§5岛灵控制", "spirit", player, ownerUuid, islandData);
        // PvP 按钮
        try {
            org.zalrano.ZalraNoIsland.config.PvpConfig pvpCfg = plugin.getPluginRegister().getPvpConfig();
            org.zalrano.ZalraNoIsland.pvp.PvpManager pvpMgr = plugin.getPluginRegister().getPvpManager();
            // PvP shows only when the config exists and is enabled and a manager is present. Any
            // exception while reading the register leaves slot 31 as a pane.
            if (pvpCfg != null && pvpCfg.isEnabled() && pvpMgr != null) add(inv, 31, Material.IRON_SWORD, Lang.t("gui-main-menu-pvp"), "pvp", player, ownerUuid, islandData);
        } catch (Throwable ignored) {}
        player.openInventory(inv);
    }

    /**
     * 玩家有岛屿时，在槽 0 和 1 填充岛屿等级信息。
     * 槽 0 为等级经验瓶；槽 1 为当前经验金锭。
     */
    private void addIslandLevelInfo(org.bukkit.inventory.Inventory inv, Player player) {
        try {
            DatabaseManager db = plugin.getDatabaseManager();
            // Returning early for a missing database, owner or island record leaves slots 0 and 1
            // showing the background pane; the owner lookup repeats the one done in open.
            if (db == null) return;
            java.util.UUID playerId = player.getUniqueId();
            java.util.UUID ownerUuid = db.hasPlayerIsland(playerId) ? playerId : db.getIslandOwnerUuidForMember(playerId);
            if (ownerUuid == null) return;
            org.zalrano.ZalraNoIsland.database.PlayerIslandData islandData = db.getPlayerIsland(ownerUuid);
            if (islandData == null) return;
            // 槽 0：岛屿等级
            org.bukkit.inventory.ItemStack levelItem = new org.bukkit.inventory.ItemStack(org.bukkit.Material.EXPERIENCE_BOTTLE);
            org.bukkit.inventory.meta.ItemMeta levelMeta = levelItem.getItemMeta();
            levelMeta.setDisplayName(Lang.f("gui-level-current-level-name", java.util.Map.of("level", String.valueOf(islandData.getIslandLevel()))));
            java.util.List<String> levelLore = new java.util.ArrayList<>();
            levelLore.add(Lang.f("gui-level-lore-level", java.util.Map.of("level", String.valueOf(islandData.getIslandLevel()))));
            levelLore.add(Lang.f("gui-level-lore-exp", java.util.Map.of("exp", String.valueOf(islandData.getIslandExp()))));
            levelLore.add("");
            levelLore.add(Lang.t("gui-main-menu-view-level-details"));
            levelMeta.setLore(levelLore);
            levelItem.setItemMeta(levelMeta);
            inv.setItem(0, levelItem);
            // 槽 1：当前经验
            org.bukkit.inventory.ItemStack expItem = new org.bukkit.inventory.ItemStack(org.bukkit.Material.GOLD_INGOT);
            org.bukkit.inventory.meta.ItemMeta expMeta = expItem.getItemMeta();
            expMeta.setDisplayName(Lang.t("gui-main-exp-progress"));
            java.util.List<String> expLore = new java.util.ArrayList<>();
            expLore.add(Lang.f("gui-level-lore-exp", java.util.Map.of("exp", String.valueOf(islandData.getIslandExp()))));
            expLore.add(Lang.f("gui-level-lore-level", java.util.Map.of("level", String.valueOf(islandData.getIslandLevel()))));
            expMeta.setLore(expLore);
            expItem.setItemMeta(expMeta);
            inv.setItem(1, expItem);
        } catch (Exception ignored) {}
    }

    /**
     * 向指定槽位添加一个带动态 lore 和功能 key 的按钮。
     * 物品 LocalizedName 设为 key。
     *
     * @param inv       目标 Inventory
     * @param slot      槽位索引
     * @param mat       按钮材质
     * @param name      按钮显示名
     * @param key       功能 key（存入 LocalizedName）
     * @param player    当前玩家（用于动态 lore）
     * @param ownerUuid 岛主 UUID
     * @param islandData 岛屿数据
     */
    private void add(org.bukkit.inventory.Inventory inv, int slot, Material mat, String name, String key, Player player, java.util.UUID ownerUuid, org.zalrano.ZalraNoIsland.database.PlayerIslandData islandData) {
        // Lore is built in order: dynamic lines, then a blank separator only when dynamic lines
        // exist, then the key in grey italic. For example, "lucky" without a config yields an
        // empty list and "spirit" yields null, and both end with the key line alone. A null meta
        // skips all of this, and a plain item is placed.
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            java.util.List<String> built = buildLoreForKey(player, key, ownerUuid, islandData);
            java.util.List<String> lore = new java.util.ArrayList<>();
            if (built != null && !built.isEmpty()) lore.addAll(built);
            if (!lore.isEmpty()) lore.add("");
            lore.add("§7§o" + key);
            meta.setLore(lore);
            // 存储功能 key 于 LocalizedName
            try { meta.setLocalizedName(key); } catch (Throwable ignored) {}
            it.setItemMeta(meta);
        }
        // Slots outside 0 to size − 1 (0–35 for this menu) are skipped silently instead of raising
        // an error.
        if (slot >= 0 && slot < inv.getSize()) {
            inv.setItem(slot, it);
        }
    }

    /**
     * 根据功能 key 和玩家状态构建按钮 lore。
     * 采用混合策略：动态 lore 反映玩家实时状态，帮助玩家做出操作决策。
     *
     * @param player    玩家
     * @param key       功能 key
     * @param ownerUuid 岛主 UUID
     * @param islandData 岛屿数据
     * @return 动态生成的 lore 列表；未知 key 或失败时返回 null
     */
    private java.util.List<String> buildLoreForKey(Player player, String key, java.util.UUID ownerUuid, org.zalrano.ZalraNoIsland.database.PlayerIslandData islandData) {
        // Keys with no case fall through to null, and any exception inside the switch also returns
        // null; add treats both the same as having no dynamic lore.
        try {
            PluginRegister pr = plugin.getPluginRegister();
            DatabaseManager db = plugin.getDatabaseManager();
            // Both values must be present, so an owner whose record could not be loaded still
            // counts as having no island.
            boolean hasIsland = ownerUuid != null && islandData != null;
            switch (key) {
                case "create":
                    if (hasIsland) return java.util.List.of(Lang.t("gui-main-lore-create-owned"), Lang.t("create-tip-delete"));
                    return java.util.List.of(Lang.t("gui-main-lore-create-tip"));
                case "info":
                    if (!hasIsland) return java.util.List.of(Lang.t("no-island"));
                    String ownerName;
                    // If looking up the owner's name throws, the owner's UUID text is shown
                    // instead.
                    try { ownerName = plugin.getServer().getOfflinePlayer(ownerUuid).getName(); } catch (Throwable t) { ownerName = ownerUuid.toString(); }
                    return java.util.List.of(
                        Lang.f("gui-main-lore-info-owner", java.util.Map.of("owner", ownerName)),
                        Lang.f("gui-main-lore-info-type", java.util.Map.of("type", String.valueOf(islandData.getIslandType()))),
                        Lang.f("gui-main-lore-info-level", java.util.Map.of("level", String.valueOf(islandData.getIslandLevel())))
                    );
                case "home":
                    if (!hasIsland) return java.util.List.of(Lang.t("no-island"));
                    return java.util.List.of(
                        Lang.f("gui-main-lore-home-spawn", java.util.Map.of("x", String.valueOf(islandData.getSpawnX()), "y", String.valueOf(islandData.getSpawnY()), "z", String.valueOf(islandData.getSpawnZ()))),
                        Lang.t("gui-main-lore-home-tip")
                    );
                case "setspawn":
                    if (!hasIsland) return java.util.List.of(Lang.t("no-island"));
                    // The owner, or any player with "guyueisland.admin", gets the owner-only hint;
                    // every other member gets the owner-needed line.
                    boolean isOwner = player.getUniqueId().equals(ownerUuid) || player.hasPermission("guyueisland.admin");
                    java.util.List<String> lore = new java.util.ArrayList<>();
                    lore.add(Lang.t(isOwner ? "gui-main-lore-owner-only" : "gui-main-lore-owner-needed"));
                    lore.add(Lang.f("gui-main-lore-home-spawn", java.util.Map.of("x", String.valueOf(islandData.getSpawnX()), "y", String.valueOf(islandData.getSpawnY()), "z", String.valueOf(islandData.getSpawnZ()))));
                    return lore;
                case "members":
                    if (!hasIsland) return java.util.List.of(Lang.t("no-island"));
                    // The count includes the owner: three listed members show as 4. Without a
                    // database it shows 1, and if the member query throws it stays 0.
                    int count = 0; try { count = 1 + (db != null ? db.listIslandMemberUuids(ownerUuid).size() : 0); } catch (Throwable ignored) {}
                    return java.util.List.of(Lang.f("gui-main-lore-members-count", java.util.Map.of("count", String.valueOf(count))), Lang.t("gui-main-lore-members-tip"));
                case "invite":
                    if (!hasIsland) return java.util.List.of(Lang.t("no-island"));
                    boolean canInvite = player.getUniqueId().equals(ownerUuid) || player.hasPermission("guyueisland.admin");
                    return java.util.List.of(Lang.t(canInvite ? "gui-main-lore-invite-tip" : "gui-main-lore-owner-needed"));
                case "per":
                    return java.util.List.of(Lang.t("gui-main-lore-rules-tip"));
                case "shop":
                    // The category count stays 0 when the register or shop config is absent or the
                    // query throws.
                    int cats = 0; try { cats = pr != null && pr.getShopConfig() != null ? pr.getShopConfig().getCategories().size() : 0; } catch (Throwable ignored) {}
                    java.util.List<String> shopLore = new java.util.ArrayList<>();
                    shopLore.add(Lang.f("gui-main-lore-shop-cats", java.util.Map.of("count", String.valueOf(cats))));
                    shopLore.add(Lang.t("gui-shop-buy-left-sell-right"));
                    return shopLore;
                case "effects":
                    // need comes from the level manager and stays 0 if that call fails. The effect
                    // counts as unlocked only when need > 0 and cur ≥ need. For example, need 5
                    // with cur 7 is unlocked, while need 0 is locked and is displayed as 1 through
                    // Math.max.
                    int need = 0, cur = 0; try { need = plugin.getIslandLevelManager().getEffectsUnlockLevel(); } catch (Throwable ignored) {}
                    try { cur = hasIsland ? islandData.getIslandLevel() : 0; } catch (Throwable ignored) {}
                    if (cur >= need && need > 0) return java.util.List.of(Lang.t("gui-main-lore-effects-unlocked"));
                    return java.util.List.of(Lang.f("gui-main-lore-effects-need", java.util.Map.of("need", String.valueOf(Math.max(need, 1)))), Lang.f("gui-main-lore-effects-current", java.util.Map.of("level", String.valueOf(cur))));
                case "boss_summon":
                    if (!hasIsland) return java.util.List.of(Lang.t("no-island"));
                    org.zalrano.ZalraNoIsland.config.BossConfig cfg = plugin.getPluginRegister().getBossConfig();
                    // The suggested boss level is the next island level, with a floor of 1: level
                    // 4 gives 5, and level 0 or −3 gives 1. The config entry for that level
                    // decides which extra lines appear.
                    int suggest = Math.max(1, islandData.getIslandLevel() + 1);
                    double money = -1; long expNeed = 0; boolean consume = false;
                    try {
                        org.zalrano.ZalraNoIsland.config.BossConfig.BossLevel bl = cfg != null ? cfg.getLevel(suggest) : null;
                        // money stays −1 when the level is not configured or has the money
                        // requirement disabled, which hides the money line; a negative amount is
                        // clamped to 0 and shown as "0.00". The exp line appears only when the
                        // required exp is above 0, with the consume suffix appended when the level
                        // consumes it.
                        if (bl != null) { money = bl.requireMoneyEnabled ? Math.max(0, bl.requireMoneyAmount) : -1; expNeed = Math.max(0, bl.requireIslandExp); consume = bl.consumeIslandExp; }
                    } catch (Throwable ignored) {}
                    java.util.List<String> bossLore = new java.util.ArrayList<>();
                    bossLore.add(Lang.f("gui-main-boss-recommend", java.util.Map.of("level", String.valueOf(suggest))));
                    if (money >= 0) bossLore.add(Lang.f("gui-main-boss-need-money", java.util.Map.of("amount", String.format(java.util.Locale.US, "%.2f", money))));
                    if (expNeed > 0) bossLore.add(Lang.f("gui-main-boss-need-exp", java.util.Map.of("exp", String.valueOf(expNeed))) + (consume ? Lang.t("gui-main-boss-consume-suffix") : ""));
                    return bossLore;
                case "boss_surrender":
                    return java.util.List.of(Lang.t("gui-main-boss-surrender-lore"));
                case "lucky":
                    // −1 means no price is available. A non-negative price is shown to two
                    // decimals with Locale.US, e.g. 2.5 becomes "2.50"; otherwise the lore is
                    // empty.
                    double price = -1; try { price = pr != null && pr.getLuckyConfig() != null ? pr.getLuckyConfig().getPricePerDraw() : -1; } catch (Throwable ignored) {}
                    if (price >= 0) return java.util.List.of(Lang.f("gui-lucky-price", java.util.Map.of("price", String.format(java.util.Locale.US, "%.2f", price))), Lang.t("gui-main-lore-lucky-tip"));
                    return java.util.Collections.emptyList();
                case "money":
                    // The balance comes from the Vault economy. It stays −1 when there is no
                    // economy or the call throws, which produces the no-economy line.
                    double bal = -1; try { net.milkbowl.vault.economy.Economy eco = pr != null ? pr.getEconomy() : null; if (eco != null) bal = eco.getBalance(player); } catch (Throwable ignored) {}
                    if (bal >= 0) return java.util.List.of(Lang.f("gui-main-lore-money", java.util.Map.of("amount", String.format(java.util.Locale.US, "%.2f", bal))));
                    return java.util.List.of(Lang.t("no-economy"));
                case "settings":
                    return java.util.List.of(Lang.t("gui-main-lore-settings-tip"));
                case "tpa":
                    int online = 0; try {
                        if (hasIsland) {
                            java.util.List<java.util.UUID> members = db.listIslandMemberUuids(ownerUuid);
                            // Counts online players other than the viewer who are the owner or in
                            // the member list. Example: the owner and two members are online and
                            // the viewer is one of those members, so the count is 2. With no
                            // island or on failure it is 0.
                            for (org.bukkit.entity.Player p : Bukkit.getOnlinePlayers()) if (!p.getUniqueId().equals(player.getUniqueId()) && (p.getUniqueId().equals(ownerUuid) || (members != null && members.contains(p.getUniqueId())))) online++;
                        }
                    } catch (Throwable ignored) {}
                    return java.util.List.of(Lang.f("gui-main-lore-tpa-online", java.util.Map.of("count", String.valueOf(online))));
                case "profession":
                    // A null or empty profession shows the "prof-one-time" line instead of a
                    // profession name.
                    String prof = null; try { prof = db.getPlayerProfession(player.getUniqueId()); } catch (Throwable ignored) {}
                    if (prof == null || prof.isEmpty()) return java.util.List.of(Lang.t("prof-one-time")); else return java.util.List.of(Lang.f("gui-main-lore-profession", java.util.Map.of("name", prof)));
            }
            return null;
        } catch (Throwable t) { return null; }
    }

    /** 用灰色玻璃板填充背景。 */
    private void fillDecorations(org.bukkit.inventory.Inventory inv) {
        GuiUtils.fillBackground(inv, Material.GRAY_STAINED_GLASS_PANE);
    }
}
