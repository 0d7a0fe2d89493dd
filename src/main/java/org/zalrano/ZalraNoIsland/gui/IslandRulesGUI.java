/*
 * Builds and opens a 36-slot island rules menu for one island owner. It reads that owner's stored
 * settings once and turns each boolean rule into an item: the item's name shows the rule's on/off
 * state, and its localized name carries a fixed rule key. It then adds a biome item and a back
 * button and opens the menu for the viewing player. The custom Holder owns the inventory, so the
 * menu can be recognized by its holder type rather than by its title. Nothing is written back
 * here; the items only reflect the settings at the moment of opening.
 */
package org.zalrano.ZalraNoIsland.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.database.DatabaseManager;

public class IslandRulesGUI {
    private final ZalraNoIsland plugin;

    /**
     * Marker holder that points back at its inventory. setInventory must be called right after the
     * inventory is created with this holder, because the holder has to exist before the inventory
     * can be created.
     */
    public static class Holder implements InventoryHolder {
        private Inventory inventory;
        @Override public Inventory getInventory() { return inventory; }
        public void setInventory(Inventory inventory) { this.inventory = inventory; }
    }

    public IslandRulesGUI(ZalraNoIsland plugin) { this.plugin = plugin; }

    public void open(Player player, UUID ownerUuid) {
        // 使用自定义 Holder 标识本界面
        Holder holder = new Holder();
        // Four rows of nine slots. The layout below uses slots 10-16 and 19-25 (the second and
        // third rows without their edge columns), slot 28, and slot 35 for the back button.
        Inventory inv = Bukkit.createInventory(holder, 36, Lang.t("gui-rules-title"));
        holder.setInventory(inv);
        
        // 填充装饰品
        GuiUtils.fillBackground(inv, Material.GRAY_STAINED_GLASS_PANE);
        
        DatabaseManager db = plugin.getDatabaseManager();
        // Settings are loaded once per open, so a change made while the menu is showing does not
        // appear until the menu is reopened.
        DatabaseManager.IslandSettings s = db.getIslandSettings(ownerUuid);
        // 预定布局：4*9
        inv.setItem(10, toggleWithKey(Lang.t("rule-name-pvp"), Material.IRON_SWORD, s.pvpEnabled, "pvp"));
        inv.setItem(11, toggleWithKey(Lang.t("rule-name-mob-spawning"), Material.SPAWNER, s.mobSpawning, "mob_spawning"));
        inv.setItem(12, toggleWithKey(Lang.t("rule-name-explosion-protection"), Material.TNT, s.explosionProtection, "explosion_protection"));
        inv.setItem(13, toggleWithKey(Lang.t("rule-name-fire-spread"), Material.FLINT_AND_STEEL, s.fireSpread, "fire_spread"));
        inv.setItem(14, toggleWithKey(Lang.t("rule-name-fluid-flow"), Material.BUCKET, s.fluidFlow, "fluid_flow"));
        inv.setItem(15, toggleWithKey(Lang.t("rule-name-redstone"), Material.REDSTONE, s.redstoneInteract, "redstone"));
        // Biome is not an on/off rule, so it gets its own item showing the current biome string.
        inv.setItem(16, biomeItem(s.islandBiome));

        inv.setItem(19, toggleWithKey(Lang.t("rule-name-visitor-pvp"), Material.DIAMOND_SWORD, s.visitorPvpAllowed, "visitor_pvp"));
        inv.setItem(20, toggleWithKey(Lang.t("rule-name-visitor-container"), Material.CHEST, s.visitorContainerAllowed, "visitor_container"));
        inv.setItem(21, toggleWithKey(Lang.t("rule-name-visitor-block"), Material.IRON_PICKAXE, s.visitorBlockAllowed, "visitor_block"));
        inv.setItem(22, toggleWithKey(Lang.t("rule-name-visitor-door-button"), Material.OAK_DOOR, s.visitorDoorButtonAllowed, "visitor_door_button"));
        inv.setItem(23, toggleWithKey(Lang.t("rule-name-vehicle"), Material.MINECART, s.vehicleAllowed, "vehicle"));
        inv.setItem(24, toggleWithKey(Lang.t("rule-name-pickup-protection"), Material.HOPPER, s.pickupProtect, "pickup_protect"));
        inv.setItem(25, toggleWithKey(Lang.t("rule-name-mob-griefing"), Material.CREEPER_HEAD, s.mobGriefing, "mob_griefing"));
        inv.setItem(28, toggleWithKey(Lang.t("rule-name-island-locked"), Material.IRON_DOOR, s.islandLocked, "island_locked"));
        // 返回按钮（最后一格）
        try {
            ItemStack back = new ItemStack(Material.BARRIER);
            ItemMeta im = back.getItemMeta();
            im.setDisplayName(Lang.t("gui-back"));
            List<String> lore = new ArrayList<>();
            lore.add(Lang.t("gui-back-lore"));
            im.setLore(lore);
            try { im.setLocalizedName("back"); } catch (Throwable ignore) {}
            back.setItemMeta(im);
            // getSize()-1 is slot 35, the bottom-right corner of the 36-slot menu.
            inv.setItem(inv.getSize()-1, back);
        } catch (Throwable ignored) {}
        player.openInventory(inv);
    }

    /**
     * Builds the same item shape as toggleWithKey, but derives the key from the display label. The
     * label is lowercased and every character outside a-z, 0-9 and underscore becomes '_', so
     * 'Fire Spread' gives 'fire_spread'.
     */
    private ItemStack toggle(String name, Material mat, boolean on) {
        ItemStack it = new ItemStack(mat);
        ItemMeta im = it.getItemMeta();
        String status = on ? Lang.t("gui-toggle-on") : Lang.t("gui-toggle-off");
        im.setDisplayName(Lang.f("gui-toggle-format", Map.of(
            "name", name,
            "status", status
        )));
        im.setLore(Arrays.asList(Lang.t("gui-toggle-click")));
        im.setLocalizedName(name.toLowerCase().replaceAll("[^a-z0-9_]", "_"));
        it.setItemMeta(im);
        return it;
    }
    
    /**
     * 创建带ID标识的开关物品
     */
    private ItemStack toggleWithKey(String name, Material mat, boolean on, String key) {
        ItemStack it = new ItemStack(mat);
        ItemMeta im = it.getItemMeta();
        String status = on ? Lang.t("gui-toggle-on") : Lang.t("gui-toggle-off");
        im.setDisplayName(Lang.f("gui-toggle-format", Map.of(
            "name", name,
            "status", status
        )));
        im.setLore(Arrays.asList(Lang.t("gui-toggle-click")));
        // A fixed key, unlike toggle's derived one, so it stays the same whatever the translated
        // rule name is.
        im.setLocalizedName(key);
        it.setItemMeta(im);
        return it;
    }

    private ItemStack biomeItem(String biome) {
        ItemStack it = new ItemStack(Material.GRASS_BLOCK);
        ItemMeta im = it.getItemMeta();
        // The raw biome string fills the biome placeholder of the gui-biome-title template. Map.of
        // rejects null values, so a null biome throws here.
        im.setDisplayName(Lang.f("gui-biome-title", Map.of("biome", biome)));
        im.setLore(Arrays.asList(Lang.t("gui-biome-lore")));
        im.setLocalizedName("biome");
        it.setItemMeta(im);
        return it;
    }
    
    /**
     * 填充装饰品
     */
    private void fillDecorations(Inventory inv) {
        GuiUtils.fillBackground(inv, Material.GRAY_STAINED_GLASS_PANE);
    }
}
