/*
 * Builds a 27-slot shop for one island owner's effects from stored levels and configured caps and
 * prices. Effect levels come from DatabaseManager and fall back to all zeros when nothing is
 * stored. Prices and caps come from EffectsConfig. Five effect items go in slots 10, 12, 14, 16
 * and 22, an optional temporary-fly feather in slot 24, and a back barrier in slot 26. Each item
 * carries its key both as its localized name and as a final grey italic lore line. The Holder
 * stores the owner UUID, because the viewer may differ from the owner.
 */
package org.zalrano.ZalraNoIsland.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.EffectsConfig;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.database.DatabaseManager;

/**
 * 岛屿特殊效果购买界面。
 */
public class IslandEffectsGUI {
    private final ZalraNoIsland plugin;

    public IslandEffectsGUI(ZalraNoIsland plugin) {
        this.plugin = plugin;
    }

    public void open(Player player, UUID ownerUuid) {
        // Both the database and the effect config are read once per open. Nothing is written here,
        // so the screen only shows values and does not buy anything.
        DatabaseManager db = plugin.getDatabaseManager();
        EffectsConfig cfg = plugin.getPluginRegister().getEffectsConfig();
        DatabaseManager.IslandEffects eff = db.getIslandEffects(ownerUuid);
        if (eff == null) {
            // A missing row is treated as an island with no upgrades, so every effect shows level
            // 0 and the price of level 1.
            eff = new DatabaseManager.IslandEffects();
            eff.healthLevel = 0;
            eff.speedLevel = 0;
            eff.hasteLevel = 0;
            eff.strengthLevel = 0;
            eff.jumpLevel = 0;
        }

        // The holder carries ownerUuid, so the owner whose effects are shown stays tied to this
        // inventory.
        Holder holder = new Holder(ownerUuid);
        Inventory inv = Bukkit.createInventory(holder, 27, Lang.t("gui-effects-title"));
        holder.setInventory(inv);
        GuiUtils.fillBackground(inv, Material.GRAY_STAINED_GLASS_PANE);

        // health (index 10)
        // Compose special lore for health item
        String[] healthLoreInfo = new String[] {
                org.zalrano.ZalraNoIsland.config.Lang.f("effect-desc-health", org.zalrano.ZalraNoIsland.config.Lang.map("hearts", String.valueOf(cfg.getHealthHeartsPerLevel())))
        };
        // The price passed in is the price for the next level. For example, at stored level 2 it
        // is getHealthPriceForLevel(3). Health also gets a description filled with the configured
        // hearts per level.
        inv.setItem(10, makeEffectItem(Material.REDSTONE, Lang.t("gui-effect-health"), eff.healthLevel, cfg.getMaxHealthLevel(), cfg.getHealthPriceForLevel(eff.healthLevel + 1), healthLoreInfo, "health"));

        // speed (12)
        inv.setItem(12, makeEffectItem(Material.SUGAR, Lang.t("gui-effect-speed"), eff.speedLevel, cfg.getMaxSpeedLevel(), cfg.getSpeedPriceForLevel(eff.speedLevel + 1), new String[]{Lang.t("effect-desc-speed")}, "speed"));

        // haste (14)
        inv.setItem(14, makeEffectItem(Material.IRON_PICKAXE, Lang.t("gui-effect-haste"), eff.hasteLevel, cfg.getMaxHasteLevel(), cfg.getHastePriceForLevel(eff.hasteLevel + 1), new String[]{Lang.t("effect-desc-haste")}, "haste"));

        // strength (16)
        inv.setItem(16, makeEffectItem(Material.IRON_SWORD, Lang.t("gui-effect-strength"), eff.strengthLevel, cfg.getMaxStrengthLevel(), cfg.getStrengthPriceForLevel(eff.strengthLevel + 1), new String[]{Lang.t("effect-desc-strength")}, "strength"));

        // jump (22)
        inv.setItem(22, makeEffectItem(Material.RABBIT_FOOT, Lang.t("gui-effect-jump"), eff.jumpLevel, cfg.getMaxJumpLevel(), cfg.getJumpPriceForLevel(eff.jumpLevel + 1), new String[]{Lang.t("effect-desc-jump")}, "jump"));

        // 飞行购买物品（仅在启用临时飞行时显示），无等级
        try {
            // The feather shows only while temporary fly is enabled. Errors anywhere in this block
            // drop the feather, while the rest of the screen still opens.
            if (cfg.isTempFlyEnabled()) {
                int used = 0;
                // If the daily counter cannot be read, used stays 0, so the full allowance is
                // shown.
                try { used = plugin.getDatabaseManager().getTodayCounter(ownerUuid, "temp_fly_purchases"); } catch (Throwable ignored) {}
                int max = Math.max(0, cfg.getTempFlyMaxPurchasesPerDay());
                // Both values are floored at 0. For example, max 3 and used 5 gives remain 0, and
                // a negative configured max shows as 0.
                int remain = Math.max(0, max - used);
                ItemStack fly = new ItemStack(Material.FEATHER);
                ItemMeta im = fly.getItemMeta();
                im.setDisplayName(Lang.t("gui-effect-fly"));
                java.util.List<String> lore = new java.util.ArrayList<>();
                lore.add(Lang.t("effect-desc-fly"));
                // 价格与时长
                lore.add(Lang.f("gui-effect-fly-price", java.util.Map.of(
                    "price", String.format(java.util.Locale.US, "%.2f", cfg.getTempFlyPricePerPurchase()),
                    "minutes", String.valueOf(cfg.getTempFlyMinutesPerPurchase()))));
                // 今日剩余购买次数
                lore.add(Lang.f("gui-effect-fly-remain", java.util.Map.of(
                    "remain", String.valueOf(remain),
                    "max", String.valueOf(max))));
                lore.add(Lang.t("gui-effect-purchase-temp"));
                // The last lore line holds the key, the same as on the effect items built by
                // makeEffectItem.
                lore.add("§7§ofly");
                im.setLore(lore);
                try { im.setLocalizedName("fly"); } catch (Throwable ignored) {}
                fly.setItemMeta(im);
                inv.setItem(24, fly);
            }
        } catch (Throwable ignored) {}

        // 返回键（放在最后一个格子）
        try {
            ItemStack back = new ItemStack(Material.BARRIER);
            ItemMeta im = back.getItemMeta();
            im.setDisplayName(Lang.t("gui-back"));
            java.util.List<String> lore = new java.util.ArrayList<>();
            lore.add(Lang.t("gui-back-lore"));
            im.setLore(lore);
            try { im.setLocalizedName("back"); } catch (Throwable ignored) {}
            back.setItemMeta(im);
            // Uses slot 26, the last slot, in this 27-slot inventory.
            inv.setItem(inv.getSize() - 1, back);
        } catch (Throwable ignored) {}

        player.openInventory(inv);
    }

    /**
     * The caller always passes a price even when the effect is maxed, but it is printed only while
     * level is below max. When level equals or exceeds max, a single maxed line replaces the price
     * and upgrade lines. The title shows level/max, for example "(2/5)".
     */
    private ItemStack makeEffectItem(Material mat, String name, int level, int max, double pricePerLevel, String[] desc, String key) {
        ItemStack it = new ItemStack(mat);
        ItemMeta im = it.getItemMeta();
        im.setDisplayName(name + " §7(§f" + level + "/" + max + "§7)");
        java.util.List<String> lore = new java.util.ArrayList<>();
        for (String s : desc) lore.add(s);
        if (level < max) {
            int next = level + 1;
            // The price is formatted with Locale.US and two decimals, so 12.5 prints as "12.50"
            // with a dot whatever the server's default locale.
            lore.add(org.zalrano.ZalraNoIsland.config.Lang.f("gui-effect-upgrade-price", org.zalrano.ZalraNoIsland.config.Lang.map(
                    "next", String.valueOf(next),
                    "price", String.format(java.util.Locale.US, "%.2f", pricePerLevel)
            )));
            // 健康提升不提示临时购买
            if (!"health".equals(key)) {
                lore.add(Lang.t("gui-effect-purchase-temp"));
            }
            lore.add(Lang.t("gui-effect-left-upgrade"));
        } else {
            lore.add(Lang.t("gui-effect-maxed"));
        }
        // Keeps the key readable from the lore even when setLocalizedName fails below.
        lore.add("§7§o" + key);
        im.setLore(lore);
        // Set in its own try, so a failure here keeps the lore and name already built.
        try { im.setLocalizedName(key); } catch (Throwable ignored) {}
        it.setItemMeta(im);
        return it;
    }

    /**
     * Records whose island the shop belongs to next to the inventory it created.
     */
    public static class Holder implements InventoryHolder {
        public final UUID ownerUuid;
        private Inventory inventory;
        public Holder(UUID ownerUuid) { this.ownerUuid = ownerUuid; }
        @Override public Inventory getInventory() { return inventory; }
        public void setInventory(Inventory inventory) { this.inventory = inventory; }
    }
}
