/*
 * Drives the island type selection menu. openGUI refuses players who already own an island world,
 * builds an inventory sized and titled from the schematic configuration, places one item per
 * configured island and decoration, fills the gaps and puts a back button in the last slot.
 * handleClick maps a clicked slot back to the same configuration. The last slot returns to the
 * main menu, an island slot optionally checks the player's balance and queues generation of that
 * schematic, and a decoration slot runs its key's action. Layout and click mapping agree as long
 * as the configured slots do not change between opening and clicking.
 */
package org.zalrano.ZalraNoIsland.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.config.SchematicConfig;
import org.zalrano.ZalraNoIsland.island.IslandGenerator;
import org.zalrano.ZalraNoIsland.log.LogManager;

/**
 * 岛屿选择GUI管理器
 * @Description: 处理岛屿类型选择菜单
 */
public class IslandSelectionGUI {
    
    private final ZalraNoIsland plugin;
    /**
     * Captured once in the constructor, so the generator and schematic config must already exist
     * when this GUI is created.
     */
    private final IslandGenerator islandGenerator;
    private final SchematicConfig schematicConfig;
    
    public IslandSelectionGUI(ZalraNoIsland plugin) {
        this.plugin = plugin;
        this.islandGenerator = plugin.getIslandGenerator();
        this.schematicConfig = plugin.getPluginRegister().getSchematicConfig();
    }
    
    /**
     * 打开岛屿选择GUI
     * @param player 玩家
     */
    public void openGUI(Player player) {
        // Checked before anything is built, so a player who owns an island never sees the menu.
        // The four messages explain how to delete the existing island first.
        if (plugin.getPluginRegister().getWorldDataManager().hasPlayerWorld(player.getUniqueId())) {
            player.sendMessage(Lang.t("already-has-island"));
            player.sendMessage(Lang.t("create-tip-delete"));
            player.sendMessage(Lang.t("delete-command-usage"));
            player.sendMessage(Lang.t("delete-warning"));
            return;
        }
        Map<String, SchematicConfig.IslandConfig> islands = schematicConfig.getIslands();
        
        // With no configured islands there is nothing to click, so the player gets a message and a
        // warning is logged instead of an empty menu opening.
        if (islands.isEmpty()) {
            player.sendMessage(Lang.t("list-empty"));
            LogManager.warning(Lang.t("log-gui-no-islands"));
            return;
        }
        
        // 调试信息：输出找到的岛屿配置
        LogManager.info(Lang.t("log-gui-found-islands").replace("{count}", String.valueOf(islands.size())));
        for (String key : islands.keySet()) {
            LogManager.info(Lang.t("log-gui-available-island").replace("{key}", key));
        }
        
        // Bukkit accepts chest inventory sizes that are multiples of 9 up to 54. The configured
        // value is passed straight through to createInventory.
        int size = schematicConfig.getGuiSize();
        String title = schematicConfig.getGuiTitle();

        IslandSelectionHolder holder = new IslandSelectionHolder();
        Inventory gui = Bukkit.createInventory(holder, size, title);
        holder.setInventory(gui);
        
        // 填充统一灰色玻璃板背景
        GuiUtils.fillBackground(gui, org.bukkit.Material.GRAY_STAINED_GLASS_PANE);
        
        // 添加岛屿选项
        for (SchematicConfig.IslandConfig islandConfig : islands.values()) {
            int slot = islandConfig.getSlot();
            // Islands whose slot lies outside 0..size-1 are skipped silently instead of being
            // passed to setItem.
            if (slot >= 0 && slot < size) {
                ItemStack item = islandConfig.createItemStack();
                gui.setItem(slot, item);
            }
        }
        
        // 添加装饰品
        addDecorationItems(gui, size);
        // 添加返回主菜单按钮（最后一格）
        try {
            // Built last, so it overwrites whatever island, decoration or filler was put in the
            // last slot. Errors are ignored so the menu still opens.
            ItemStack back = new ItemStack(Material.BARRIER);
            ItemMeta im = back.getItemMeta();
            im.setDisplayName(Lang.t("gui-back"));
            List<String> lore = new ArrayList<>();
            lore.add(Lang.t("gui-back-lore"));
            im.setLore(lore);
            try { im.setLocalizedName("back"); } catch (Throwable ignore) {}
            back.setItemMeta(im);
            gui.setItem(size-1, back);
        } catch (Throwable ignored) {}
        
        player.openInventory(gui);
    }
    
    /**
     * 添加装饰品
     */
    private void addDecorationItems(Inventory gui, int size) {
        // 添加装饰品
        Map<String, SchematicConfig.DecorationConfig> decorations = schematicConfig.getDecorations();
        // Decorations are placed after islands, so a decoration that shares a slot with an island
        // replaces that island's item.
        for (SchematicConfig.DecorationConfig decoration : decorations.values()) {
            int slot = decoration.getSlot();
            if (slot >= 0 && slot < size) {
                ItemStack item = decoration.createItemStack();
                gui.setItem(slot, item);
            }
        }
        
        // 填充填充物品（避免覆盖返回按钮所在位置）
        SchematicConfig.DecorationConfig filler = schematicConfig.getFiller();
        if (filler != null) {
            ItemStack fillerItem = filler.createItemStack();
            // Only slots still empty after islands and decorations receive the filler. The last
            // slot is skipped because it is reserved for the back button.
            for (int i = 0; i < size; i++) {
                if (i == size-1) continue; // 返回按钮所在格子跳过
                if (gui.getItem(i) == null) {
                    gui.setItem(i, fillerItem);
                }
            }
        }
    }
    
    /**
     * 处理GUI点击事件
     * @param player 玩家
     * @param slot 点击的槽位
     * @param itemName 物品名称
     */
    public void handleClick(Player player, int slot, String itemName) {
        // 处理返回按钮 - 优先检查此操作，避免无关逻辑执行
        try {
            // The last slot always means back. It is checked before the ownership check, so even
            // an island owner can leave the menu. An island or decoration configured at that slot
            // is never reached through a click.
            int size = schematicConfig.getGuiSize();
            if (slot == size - 1) {
                new MainMenuGUI(plugin).open(player);
                return;
            }
        } catch (Throwable ignored) {}
        // 如果玩家已经有岛屿，取消创建
        if (plugin.getPluginRegister().getWorldDataManager().hasPlayerWorld(player.getUniqueId())) {
            // Ownership is checked again at click time because the player may have gained an
            // island after the menu opened. The menu is closed before the messages are sent.
            player.closeInventory();
            player.sendMessage(Lang.t("already-has-island"));
            player.sendMessage(Lang.t("create-tip-delete"));
            player.sendMessage(Lang.t("delete-command-usage"));
            player.sendMessage(Lang.t("delete-warning"));
            return;
        }
        
        // 处理岛屿选择
        Map<String, SchematicConfig.IslandConfig> islands = schematicConfig.getIslands();
        
        // The first island whose slot matches wins, in the map's iteration order.
        for (SchematicConfig.IslandConfig islandConfig : islands.values()) {
            if (islandConfig.getSlot() == slot) {
                // 立即关闭GUI
                player.closeInventory();
                
                // 检查金钱（若启用购买）
                double price = islandConfig.getPrice();
                Economy eco = plugin.getPluginRegister().getEconomy();
                boolean purchaseEnabled = plugin.getPluginRegister().getSettingsConfig().isPurchaseEnabled();
                // Money is only checked when purchasing is enabled, an economy is present and the
                // price is positive. A price of 0 or a missing economy goes straight to
                // generation. This method only checks the balance and does not take any money.
                if (purchaseEnabled && eco != null && price > 0) {
                    if (!eco.has(player, price)) {
                        // The price is shown with two decimals in US format regardless of server
                        // locale, so 1500 becomes '1500.00'.
                        player.sendMessage(Lang.f("not-enough-money", Map.of("amount", String.format(Locale.US, "%.2f", price))));
                        return;
                    }
                }
                
                // 选择岛屿类型
                String schematicName = islandConfig.getSchematic();
                
                // 提交到生成队列
                player.sendMessage(Lang.f("island-selected", Map.of("name", islandConfig.getName())));
                // Generation is handed to the queue instead of running here, so the click handler
                // returns at once.
                plugin.getPluginRegister().getGenerationQueue().submit(player, schematicName);
                return;
            }
        }
        
        // 处理装饰品点击
        Map<String, SchematicConfig.DecorationConfig> decorations = schematicConfig.getDecorations();
        // Reached only when no island matched the slot. Clicks on filler or background slots match
        // nothing and do nothing.
        for (SchematicConfig.DecorationConfig decoration : decorations.values()) {
            if (decoration.getSlot() == slot) {
                handleDecorationClick(player, decoration);
                return;
            }
        }
    }
    
    /**
     * 填充装饰品
     */
    private void fillDecorations(Inventory inv) {
        GuiUtils.fillBackground(inv, Material.GRAY_STAINED_GLASS_PANE);
    }
    
    /**
     * 处理装饰品点击
     */
    private void handleDecorationClick(Player player, SchematicConfig.DecorationConfig decoration) {
        // 根据装饰品的key来确定功能
        String key = decoration.getKey();
        
        // Only the 'info' key has an action, which sends four help lines to the player. Any other
        // key is a purely visual item.
        switch (key) {
            case "info" -> {
                // 显示信息
                player.sendMessage(Lang.t("gui-info-title"));
                player.sendMessage(Lang.t("gui-info-click-islands"));
                player.sendMessage(Lang.t("gui-info-command-create"));
                player.sendMessage(Lang.t("gui-info-command-list"));
            }
            default -> {
                // 其他装饰品无操作
            }
        }
    }

    /**
     * Marker holder for this menu, linked to its inventory right after creation in openGUI.
     */
    public static class IslandSelectionHolder implements InventoryHolder {
        private Inventory inventory;
        @Override public Inventory getInventory() { return inventory; }
        public void setInventory(Inventory inventory) { this.inventory = inventory; }
    }
}
