/*
 * Renders the shop as chest menus built from ShopConfig: a category list and, for each category, a
 * page of priced items. Each menu is owned by a Holder whose category is null for the list and the
 * category key for an item page. Each button except the category icons gets a key in its localized
 * name, "back" or the item key, that identifies it. Category icons can be any material, and
 * player-head icons take either an owner name or a skin texture URL.
 */
package org.zalrano.ZalraNoIsland.gui;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.config.ShopConfig;

public class ShopGUI {
    private final ZalraNoIsland plugin;

    /**
     * Tags a shop inventory with the category it shows, so a menu's page is known from its holder
     * alone.
     */
    public static class Holder implements InventoryHolder {
        public final String category;
        private Inventory inventory;
        public Holder(String category) { this.category = category; }
        @Override public Inventory getInventory() { return inventory; }
        public void setInventory(Inventory inventory) { this.inventory = inventory; }
    }

    public ShopGUI(ZalraNoIsland plugin) { this.plugin = plugin; }

    // GUI展开：分类入口
    public void openCategories(Player player) {
        ShopConfig cfg = plugin.getPluginRegister().getShopConfig();
        Holder holder = new Holder(null);
        // Six rows of nine; the back button always goes in the last slot, 53.
        Inventory inv = Bukkit.createInventory(holder, 54, Lang.t("gui-shop-categories-title"));
        holder.setInventory(inv);
        GuiUtils.fillBackground(inv, Material.GRAY_STAINED_GLASS_PANE);
        // Icons fill the inner seven columns of each row: starting at 10, when the next slot lands
        // in column 8 it jumps two to column 1 of the next row. That gives 10–16, 19–25 … 46–52,
        // at most 35 categories, with slot 53 left for the back button.
        int slot = 10;
        for (ShopConfig.Category c : cfg.getCategories().values()) {
            if (slot >= inv.getSize()) break;
            ItemStack it = buildCategoryIcon(c);
            inv.setItem(slot++, it);
            if (slot % 9 == 8) slot += 2; // 预留边框间距
        }
        // 底部工具：放入返回障碍物
        try {
            ItemStack back = new ItemStack(Material.BARRIER);
            var im = back.getItemMeta();
            // A null meta throws here, and the catch leaves the list without a back button.
            im.setDisplayName(Lang.t("gui-back"));
            java.util.List<String> lore = new java.util.ArrayList<>();
            lore.add(Lang.t("gui-back-lore"));
            im.setLore(lore);
            // The localized name "back" is the button's identifier, kept apart from its translated
            // display name.
            try { im.setLocalizedName("back"); } catch (Throwable ignored) {}
            back.setItemMeta(im);
            inv.setItem(inv.getSize() - 1, back);
        } catch (Throwable ignored) {}
        player.openInventory(inv);
    }

    private ItemStack buildCategoryIcon(ShopConfig.Category c) {
        ShopConfig.Icon icon = c.icon;
        Material mat = Material.CHEST;
        if (icon != null && icon.type != null) {
            // The type is upper-cased and must then match an enum name exactly, so "diamond"
            // becomes DIAMOND; an unknown name keeps the CHEST default.
            try { mat = Material.valueOf(icon.type.toUpperCase()); } catch (Throwable ignored) {}
        }
        // A configured amount below 1 is raised to 1.
        ItemStack it = new ItemStack(mat, icon != null && icon.amount != null ? Math.max(1, icon.amount) : 1);
        var im = it.getItemMeta();
        String name = icon != null && icon.name != null ? icon.name : c.display;
        im.setDisplayName(name);
        java.util.List<String> lore = new java.util.ArrayList<>();
        // The multiplier is always the first lore line, with two decimals (1.5 shows as 1.50),
        // followed by any icon lore.
        lore.add(Lang.f("gui-shop-multiplier", Map.of("multiplier", String.format(Locale.US, "%.2f", c.multiplier))));
        if (icon != null && icon.lore != null) lore.addAll(icon.lore);
        im.setLore(lore);
        if (icon != null && icon.customModelData != null) {
            try { im.setCustomModelData(icon.customModelData); } catch (Throwable ignored) {}
        }
        // 头颅所有者或通过纹理URL设置
        if (mat == Material.PLAYER_HEAD) {
            try {
                SkullMeta sm = (SkullMeta) im;
                // An owner name takes priority over a texture URL when both are set.
                if (icon != null && icon.skullOwner != null && !icon.skullOwner.isEmpty()) {
                    sm.setOwningPlayer(Bukkit.getOfflinePlayer(icon.skullOwner));
                } else if (icon != null && icon.skullTextureUrl != null && !icon.skullTextureUrl.isEmpty()) {
                    // Writes a new GameProfile into the meta's private profile field by
                    // reflection. The profile has a random UUID and a "textures" property holding
                    // Base64 of {"textures":{"SKIN":{"url":...}}}. Any failure leaves a plain
                    // head.
                    var profileField = sm.getClass().getDeclaredField("profile");
                    profileField.setAccessible(true);
                    GameProfile profile = new GameProfile(UUID.randomUUID(), null);
                    String json = "{\"textures\":{\"SKIN\":{\"url\":\"" + icon.skullTextureUrl + "\"}}}";
                    String b64 = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
                    profile.getProperties().put("textures", new Property("textures", b64));
                    profileField.set(sm, profile);
                    im = sm;
                }
            } catch (Throwable ignored) {}
        }
        it.setItemMeta(im);
        return it;
    }

    // GUI展开：分类详情
    public void openCategory(Player player, String categoryKey) {
        ShopConfig cfg = plugin.getPluginRegister().getShopConfig();
        ShopConfig.Category c = cfg.getCategories().get(categoryKey);
        if (c == null) {
            player.sendMessage(Lang.t("shop-category-not-found"));
            return;
        }
        Holder holder = new Holder(categoryKey);
        Inventory inv = Bukkit.createInventory(holder, 54, Lang.f("gui-shop-category-title", Map.of("name", c.display)));
        holder.setInventory(inv);
        // Decorations
        GuiUtils.fillBackground(inv, Material.GRAY_STAINED_GLASS_PANE);

        // Items start at slot 0 in config order, covering the background panes. The loop stops at
        // 54, and an item placed in slot 53 is then replaced by the back button.
        int slot = 0;
        for (Map.Entry<String, ShopConfig.ShopItem> e : c.items.entrySet()) {
            String itemKey = e.getKey();
            ShopConfig.ShopItem si = e.getValue();
            ItemStack it = new ItemStack(si.material != null ? si.material : Material.STONE);
            var im = it.getItemMeta();
            // Without a display name, the item key is shown in white.
            String name = si.display != null ? si.display : ("§f" + itemKey);
            im.setDisplayName(name);
            // Store item key for dispatch
            try { im.setLocalizedName(itemKey); } catch (Throwable ignored) {}
            java.util.List<String> lore = new java.util.ArrayList<>();
            // Prices are looked up per category and item in config and shown with two decimals.
            double buy = cfg.getBuyPrice(categoryKey, itemKey);
            double sell = cfg.getSellPrice(categoryKey, itemKey);
            lore.add(Lang.f("gui-shop-buy", Map.of("price", String.format(Locale.US, "%.2f", buy))));
            lore.add(Lang.f("gui-shop-sell", Map.of("price", String.format(Locale.US, "%.2f", sell))));
            lore.add(Lang.t("gui-shop-buy-left-sell-right"));
            if (si.lore != null) lore.addAll(si.lore);
            im.setLore(lore);
            it.setItemMeta(im);
            inv.setItem(slot++, it);
            if (slot >= inv.getSize()) break;
        }
        // Decorations: back button bottom-right (Barrier)
        try {
            ItemStack back = new ItemStack(Material.BARRIER);
            var im = back.getItemMeta();
            im.setDisplayName(Lang.t("gui-back"));
            java.util.List<String> lore = new java.util.ArrayList<>();
            lore.add(Lang.t("gui-shop-buy-left-sell-right"));
            lore.add(Lang.t("gui-back-lore"));
            im.setLore(lore);
            try { im.setLocalizedName("back"); } catch (Throwable ignored) {}
            back.setItemMeta(im);
            inv.setItem(inv.getSize() - 1, back);
        } catch (Throwable ignored) {}
        player.openInventory(inv);
    }

    // GUI Decorations: fill background panes
    private void fillDecorations(Inventory inv) {
        // Applies the same grey-pane background that the open methods set directly.
        GuiUtils.fillBackground(inv, Material.GRAY_STAINED_GLASS_PANE);
    }
}
