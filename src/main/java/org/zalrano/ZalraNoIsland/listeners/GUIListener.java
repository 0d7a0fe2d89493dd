/*
 * Routes inventory clicks for the plugin's chest menus by testing the type of the inventory's
 * holder and cancelling the click so no item leaves the menu. Each matching branch reads the
 * clicked item's localized name, display name, material, slot or a marked lore line, then opens
 * another menu, runs an "is" subcommand as the player, charges or pays through the Vault economy,
 * or changes island settings, effects, talents, members or invites in the database. A lucky draw
 * pays out through a scheduled task, and a biome choice is painted around the island spawn. A
 * temporary effect's length is asked for in chat by a one-shot listener per player, tracked in
 * durationPrompts. Drag events are cancelled only for the island selection menu.
 */
package org.zalrano.ZalraNoIsland.listeners;

import java.util.Locale;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.config.LuckyConfig;
import org.zalrano.ZalraNoIsland.config.PvpConfig;
import org.zalrano.ZalraNoIsland.gui.InviteGUI;
import org.zalrano.ZalraNoIsland.gui.IslandEffectsGUI;
import org.zalrano.ZalraNoIsland.gui.IslandLevelGUI;
import org.zalrano.ZalraNoIsland.gui.IslandRulesGUI;
import org.zalrano.ZalraNoIsland.gui.IslandSelectionGUI;
import org.zalrano.ZalraNoIsland.gui.MainMenuGUI;
import org.zalrano.ZalraNoIsland.gui.MembersGUI;
import org.zalrano.ZalraNoIsland.gui.PvpGUI;
import org.zalrano.ZalraNoIsland.gui.ShopGUI;
import org.zalrano.ZalraNoIsland.gui.SpiritFollowSelectGUI;
import org.zalrano.ZalraNoIsland.gui.SpiritGUI;
import org.zalrano.ZalraNoIsland.gui.TPAGUI;
import org.zalrano.ZalraNoIsland.nms.CompatPotion;
import org.zalrano.ZalraNoIsland.nms.CompatSound;

/**
 * GUI事件监听器
 */
public class GUIListener implements Listener {
    
    /**
     * Gives every branch access to the plugin register (configs, economy, managers), the database
     * manager, the logger and the server; it is also the owner passed when scheduling tasks and
     * registering the chat prompt listeners.
     */
    private final ZalraNoIsland plugin;
    /**
     * One instance kept for the listener's whole life, used both for clicks in the selection menu
     * and by the main menu's "create" button, whereas most other menus here are built anew on each
     * click.
     */
    private final IslandSelectionGUI islandSelectionGUI;
    private final IslandRulesGUI islandRulesGUI;
    /**
     * Shared instance that receives every click made inside an inventory held by SpiritGUI.Holder.
     */
    private final SpiritGUI spiritGUI;
    /** The chat prompt for a temporary effect's time that each player has open, at most one. */
    private final Map<java.util.UUID, Listener> durationPrompts = new java.util.concurrent.ConcurrentHashMap<>();
    
    /**
     * Builds the three GUI objects that the listener keeps, once, so they are ready before the
     * first click arrives.
     */
    public GUIListener(ZalraNoIsland plugin) {
        this.plugin = plugin;
        this.islandSelectionGUI = new IslandSelectionGUI(plugin);
        this.islandRulesGUI = new IslandRulesGUI(plugin);
        this.spiritGUI = new SpiritGUI(plugin);
    }
    
    /**
     * Each branch is chosen by the holder type of the top inventory and begins by cancelling the
     * event, so items in these menus cannot be picked up, moved or shift-clicked out whatever the
     * handling does next. Most branches return when done, so one click is handled by one menu.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Only players are handled; the cast to Player just below depends on this check.
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        
        Player player = (Player) event.getWhoClicked();
        
        // 在线精灵系统GUI（回收/培养）
        if (event.getInventory().getHolder() instanceof SpiritGUI.Holder) {
            // The click is cancelled before delegating, so even if the handler throws, the item
            // stays where it is.
            event.setCancelled(true);
            // Any Throwable from the spirit menu is swallowed so a fault inside it never escapes
            // the event handler.
            try { spiritGUI.handleClick(player, event); } catch (Throwable ignored) {}
            return;
        }
        if (event.getInventory().getHolder() instanceof SpiritFollowSelectGUI.Holder) {
            event.setCancelled(true);
            try {
                // A fresh SpiritFollowSelectGUI is created per click; this listener keeps no state
                // for that menu.
                new SpiritFollowSelectGUI(plugin).handleClick(player, event);
            } catch (Throwable ignored) {}
            return;
        }
        
        // 检查是否是岛屿选择GUI
        if (event.getInventory().getHolder() instanceof IslandSelectionGUI.IslandSelectionHolder) {
            // Cancelled first so empty or unnamed slots in the selection menu are still locked.
            event.setCancelled(true);
            
            ItemStack clickedItem = event.getCurrentItem();
            // Empty slots and items without meta carry no button identity and are ignored.
            if (clickedItem == null || !clickedItem.hasItemMeta()) {
                return;
            }
            
            ItemMeta meta = clickedItem.getItemMeta();
            if (!meta.hasDisplayName()) {
                return;
            }
            
            String itemName = meta.getDisplayName();
            // The slot is the index inside the clicked inventory, passed together with the display
            // name so the selection menu can tell its buttons apart.
            int slot = event.getSlot();
            
            // 处理岛屿选择
            islandSelectionGUI.handleClick(player, slot, itemName);
        }
        // 能力中心GUI点击
        if (event.getInventory().getHolder() instanceof ShopGUI.Holder) {
            // Shop menu: the holder tells whether the top-level list of categories or one
            // category's items is on screen.
            event.setCancelled(true);
            // holder.category is null on the category list and holds a category key inside a
            // category; the barrier, filler and purchase logic below all branch on this.
            ShopGUI.Holder holder = (ShopGUI.Holder) event.getInventory().getHolder();
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || !clicked.hasItemMeta() || !clicked.getItemMeta().hasDisplayName()) return;
            // Inside a category the barrier goes back to the category list, below.
            if (clicked.getType() == Material.BARRIER && holder.category == null) { new MainMenuGUI(plugin).open(player); return; }
            // Gray glass panes are filler and never trigger anything.
            if (clicked.getType() == Material.GRAY_STAINED_GLASS_PANE) return;
            String title = event.getView().getTitle();
            // A ShopGUI built per click, used only to open the next page of the shop.
            ShopGUI shop = new ShopGUI(plugin);
            if (holder.category == null) {
                // 一级菜单点击，打开对应类别
                String cat = clicked.getItemMeta().getDisplayName();
                // 简单通过显示名匹配配置
                java.util.Map<String, org.zalrano.ZalraNoIsland.config.ShopConfig.Category> cats = plugin.getPluginRegister().getShopConfig().getCategories();
                // The category is found by comparing the clicked display name with each configured
                // category's display text; the first match opens and stops the loop, and no match
                // does nothing. If two categories share a display text, map iteration order
                // decides which opens.
                for (java.util.Map.Entry<String, org.zalrano.ZalraNoIsland.config.ShopConfig.Category> e : cats.entrySet()) {
                    if (cat.equals(e.getValue().display)) { shop.openCategory(player, e.getKey()); break; }
                }
                return;
            } else {
                // 在二级分类中
                if (clicked.getType() == Material.BARRIER) { shop.openCategories(player); return; }
                // Key of the open category, used for every price and item lookup below.
                String catKey = holder.category;
                // 买入/卖出逻辑
                Economy econ = plugin.getPluginRegister().getEconomy();
                // Without an economy provider neither buying nor selling goes ahead, and the
                // player is told so.
                if (econ == null) { player.sendMessage(Lang.t("no-economy")); return; }
                // The item is keyed by its localized name; when that is missing or empty the
                // material name is used instead, e.g. an unlabelled diamond becomes "DIAMOND".
                String itemKey = clicked.getItemMeta().getLocalizedName();
                if (itemKey == null || itemKey.isEmpty()) {
                    // 回退：使用材质名
                    itemKey = clicked.getType().name();
                }
                // Left clicks (including shift-left) buy and right clicks (including shift-right)
                // sell; any other click type does nothing in a category.
                if (event.getClick().isLeftClick()) {
                    // 买入
                    double price = plugin.getPluginRegister().getShopConfig().getBuyPrice(catKey, itemKey);
                    // A negative buy price marks an item that cannot be bought, and the click is
                    // ignored silently.
                    if (price < 0) return;
                    // The balance is checked first so the player sees the needed amount, formatted
                    // with two decimals and Locale.US so the separator is always a dot, e.g. 12.5
                    // shows as "12.50".
                    if (!econ.has(player, price)) { player.sendMessage(Lang.f("not-enough-money", Map.of("amount", String.format(java.util.Locale.US, "%.2f", price)))); return; }
                    // The withdrawal itself can still fail after the balance check; the item or
                    // command is only granted when it succeeds.
                    EconomyResponse rsp = econ.withdrawPlayer(player, price);
                    if (!rsp.transactionSuccess()) { player.sendMessage(Lang.t("withdraw-failed")); return; }
                    // 执行命令（如配置），否则给一个原版物品
                    org.zalrano.ZalraNoIsland.config.ShopConfig.ShopItem si = plugin.getPluginRegister().getShopConfig().getItem(catKey, itemKey);
                    // A configured buy command, with {player} replaced by the buyer's name, runs
                    // as the console in place of handing out an item; otherwise one item of the
                    // configured material, or the clicked material, is given.
                    if (si != null && si.commandOnBuy != null && !si.commandOnBuy.isEmpty()) {
                        String cmd = si.commandOnBuy.replace("{player}", player.getName());
                        plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), cmd);
                    } else {
                        // 优先使用配置的材质，否则使用点击物品的材质
                        Material m = si != null && si.material != null ? si.material : clicked.getType();
                        // What does not fit drops at the buyer's feet.
                        player.getInventory().addItem(new ItemStack(m, 1)).values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
                    }
                    // The same success message follows both the command path and the item path,
                    // naming the clicked button's display name.
                    player.sendMessage(Lang.f("shop-buy-success", Map.of("item", clicked.getItemMeta().getDisplayName())));
                } else if (event.getClick().isRightClick()) {
                    // 卖出（以原版材质为基础进行出售）
                    double price = plugin.getPluginRegister().getShopConfig().getSellPrice(catKey, itemKey);
                    // A negative sell price marks an item that cannot be sold, so the click is
                    // ignored.
                    if (price < 0) return;
                    // 原版卖出
                    Material m = clicked.getType();
                    // The sale is judged by the clicked button's material, not by the item key, so
                    // the player must hold at least one item of that material.
                    if (!player.getInventory().contains(m)) { player.sendMessage(Lang.t("no-item-to-sell")); return; }
                    // Only a plain item is sold; named or enchanted ones of the material are not taken.
                    if (!player.getInventory().removeItem(new ItemStack(m, 1)).isEmpty()) { player.sendMessage(Lang.t("no-item-to-sell")); return; }
                    // Payment comes only after the single item has actually been removed, so
                    // nothing is paid for an item not taken.
                    plugin.getPluginRegister().getEconomy().depositPlayer(player, price);
                    // Confirms the sale with the item's display name and the price formatted to
                    // two decimals.
                    player.sendMessage(Lang.f("sell-success", Map.of("item", clicked.getItemMeta().getDisplayName(), "price", String.format(java.util.Locale.US, "%.2f", price))));
                }
                return;
            }
        }
        // PVP方式选择GUI点击
        if (event.getInventory().getHolder() instanceof PvpGUI.Holder) {
            // PvP menu: buttons are told apart by comparing display names with the texts from
            // PvpConfig and the language file.
            event.setCancelled(true);
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || !clicked.hasItemMeta() || !clicked.getItemMeta().hasDisplayName()) return;
            String name = clicked.getItemMeta().getDisplayName();
            // Guards the display name even after hasDisplayName, so the equals calls below never
            // see null.
            if (name == null) return;
            PvpConfig cfg = plugin.getPluginRegister().getPvpConfig();
            // Without a PvP config no button can be matched, so the click only stays cancelled.
            if (cfg == null) return;
            Player clicker = (Player) event.getWhoClicked();
            // 防止重复提交：如果玩家已在队列中，阻止重复点击
            boolean isQueued = org.zalrano.ZalraNoIsland.gui.PvpGUI.isWaiting(clicker.getUniqueId());
            if (name.equals(cfg.modeOwnGearDisplay())) {
                if (isQueued) { clicker.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.t("gui-pvp-already-queued")); return; }
                clicker.closeInventory();
                // The menu is closed before joining, and the mode string "own" or "gen" is passed
                // to the queue to say whether players fight with their own gear or with generated
                // gear.
                org.zalrano.ZalraNoIsland.gui.PvpGUI.queueJoin(clicker, "own");
                return;
            } else if (name.equals(cfg.modeGeneratedDisplay())) {
                if (isQueued) { clicker.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.t("gui-pvp-already-queued")); return; }
                clicker.closeInventory();
                org.zalrano.ZalraNoIsland.gui.PvpGUI.queueJoin(clicker, "gen");
                return;
            } else if (name.equals(org.zalrano.ZalraNoIsland.config.Lang.t("gui-pvp-exit-title"))) {
                // Exit closes the menu first, then either surrenders the running match or just
                // leaves the queue.
                clicker.closeInventory();
                // 已在PvP世界则执行认输，否则仅退出队列
                org.bukkit.World w = clicker.getWorld();
                // The player counts as in a PvP world when the world name starts with the
                // configured prefix plus an underscore; with a prefix "pvp", "pvp_3" matches but
                // "pvpx" does not.
                boolean inPvpWorld = w != null && w.getName().startsWith(plugin.getPluginRegister().getPvpConfig().getWorldNamePrefix() + "_");
                if (inPvpWorld) {
                    // A failing surrender is swallowed; the menu has already closed.
                    try { plugin.getPluginRegister().getPvpManager().surrender(clicker); } catch (Throwable ignored) {}
                } else {
                    // Outside PvP worlds the exit button only removes the player from the waiting
                    // queue.
                    org.zalrano.ZalraNoIsland.gui.PvpGUI.leaveQueue(clicker);
                }
                return;
            }
        }
        
        // 检查是否是主菜单GUI
        if (event.getInventory().getHolder() instanceof MainMenuGUI.Holder) {
            // Main menu: the first two slots are fixed, every other button is identified by a key.
            event.setCancelled(true);
            
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || !clicked.hasItemMeta()) {
                return;
            }
            
            int slot = event.getSlot();
            // Slots 0 and 1 both open the island level menu before any key lookup, so items there
            // need no key.
            if (slot == 0 || slot == 1) {
                // 第1、2个位置是岛等级GUI按钮
                new IslandLevelGUI(plugin).open(player);
                return;
            }
            
            // 优先使用本地化Key，其次从Lore中以§7§o开头的行解析key
            String key = clicked.getItemMeta().getLocalizedName();
            // The display name is read so a localized name that merely repeats it can be treated
            // as no key.
            String displayName = clicked.getItemMeta().getDisplayName();
            // A key counts as missing when it is null, empty or equal to the display name; then
            // the first lore line starting with the marker prefix supplies the key as the text
            // after its first four characters.
            if (key == null || key.isEmpty() || key.equals(displayName)) {
                java.util.List<String> lore = clicked.getItemMeta().getLore();
                if (lore != null && !lore.isEmpty()) {
                    for (String l : lore) {
                        if (l.startsWith("§7§o")) { key = l.substring(4); break; }
                    }
                }
            }
            // Still no usable key means an unknown button, and the click does nothing beyond being
            // cancelled.
            if (key == null || key.isEmpty() || key.equals(displayName)) {
                return; // 未知按钮
            }
            // Most keys run an "is" subcommand as the player, so that command's own permission and
            // state checks apply; the rest open menus directly, some behind feature switches.
            switch (key) {
                case "create":
                    // Uses the shared selection menu instance rather than a new one.
                    islandSelectionGUI.openGUI(player);
                    break;
                case "info":
                    player.performCommand("is info");
                    break;
                case "home":
                    player.performCommand("is home");
                    break;
                case "setspawn":
                    player.performCommand("is setspawn");
                    break;
                case "members":
                    player.performCommand("is members");
                    break;
                case "invite":
                    player.performCommand("is invite");
                    break;
                case "per":
                    player.performCommand("is per");
                    break;
                case "pvp":
                    // Menus opened directly are wrapped so a fault while building them never
                    // escapes the click handler.
                    try { new org.zalrano.ZalraNoIsland.gui.PvpGUI(plugin).open(player); } catch (Throwable ignored) {}
                    break;
                case "tpa":
                    try {
                        // Teleport requests can be switched off in settings; then only a notice is
                        // sent.
                        if (plugin.getPluginRegister().getSettingsConfig().isTpaEnabled()) {
                            new org.zalrano.ZalraNoIsland.gui.TPAGUI(plugin).open(player);
                        } else {
                            player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.t("feature-disabled"));
                        }
                    } catch (Throwable ignored) {}
                    break;
                case "profession":
                    try {
                        // 校验总开关
                        if (!plugin.getPluginRegister().getSettingsConfig().isProfessionEnabled()) {
                            player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.t("feature-disabled"));
                            // Returning here leaves the whole handler, which has the same effect
                            // as break because nothing follows the switch but a return.
                            return;
                        }
                        // A player without a profession gets the profession chooser; one who has a
                        // profession gets the talents menu if talents are enabled, otherwise a
                        // notice.
                        String prof = plugin.getDatabaseManager().getPlayerProfession(player.getUniqueId());
                        if (prof == null || prof.isEmpty()) {
                            new org.zalrano.ZalraNoIsland.gui.ProfessionGUI(plugin).open(player);
                        } else {
                            if (plugin.getPluginRegister().getSettingsConfig().isTalentsEnabled()) {
                                new org.zalrano.ZalraNoIsland.gui.TalentsGUI(plugin).open(player);
                            } else {
                                player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.t("feature-disabled"));
                            }
                        }
                    } catch (Throwable ignored) {}
                    break;
                case "shop":
                    player.performCommand("is shop");
                    break;
                case "effects":
                    player.performCommand("is effects");
                    break;
                case "lucky":
                    player.performCommand("is lucky");
                    break;
                case "money":
                    player.performCommand("is money");
                    break;
                case "settings":
                    player.performCommand("is settings");
                    break;
                case "boss_summon":
                    // 推荐级别=岛等级+1
                    try {
                        java.util.UUID playerUuid = player.getUniqueId();
                        // The island is the player's own when they have one, else the island they
                        // belong to as a member; null means neither.
                        java.util.UUID ownerUuid = plugin.getDatabaseManager().hasPlayerIsland(playerUuid) ? playerUuid :
                                plugin.getDatabaseManager().getIslandOwnerUuidForMember(playerUuid);
                        // With no island the summon stops here with a message.
                        if (ownerUuid == null) { player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.t("no-island")); break; }
                        org.zalrano.ZalraNoIsland.database.PlayerIslandData island = plugin.getDatabaseManager().getPlayerIsland(ownerUuid);
                        // The suggested boss level is the island level plus one, never below 1:
                        // level 0 gives 1, level 4 gives 5.
                        int suggest = Math.max(1, island.getIslandLevel() + 1);
                        // The menu is closed before the command runs so the fight does not start
                        // under an open inventory.
                        player.closeInventory();
                        player.performCommand("is boss start " + suggest);
                    } catch (Throwable ignored) {}
                    break;
                case "boss_surrender":
                    player.closeInventory();
                    player.performCommand("is boss surrender");
                    break;
                case "spirit":
                    try { new org.zalrano.ZalraNoIsland.gui.SpiritGUI(plugin).open(player); } catch (Throwable ignored) {}
                    break;
                case "top":
                    try { new org.zalrano.ZalraNoIsland.gui.LeaderboardGUI(plugin).open(player); } catch (Throwable ignored) {}
                    break;
                // Barrier settings open for the player's own island or the one they belong to; a
                // player with neither sees nothing happen.
                case "barrier":
                    try {
                        org.zalrano.ZalraNoIsland.database.DatabaseManager db = plugin.getDatabaseManager();
                        java.util.UUID self = player.getUniqueId();
                        java.util.UUID ownerUuid = db.hasPlayerIsland(self) ? self : db.getIslandOwnerUuidForMember(self);
                        if (ownerUuid != null) {
                            org.zalrano.ZalraNoIsland.gui.BarrierSettingsGUI gui = new org.zalrano.ZalraNoIsland.gui.BarrierSettingsGUI(plugin);
                            gui.open(player, ownerUuid);
                        }
                    } catch (Throwable ignored) {}
                    break;
                default:
                    break;
            }
            return;
        }

        // 隔离屏障颜色设置GUI
        if (event.getInventory().getHolder() instanceof org.zalrano.ZalraNoIsland.gui.BarrierSettingsGUI.Holder) {
            // Barrier colour menu: the holder carries the island owner whose setting is edited,
            // not necessarily the clicker.
            event.setCancelled(true);
            org.zalrano.ZalraNoIsland.gui.BarrierSettingsGUI.Holder h = (org.zalrano.ZalraNoIsland.gui.BarrierSettingsGUI.Holder) event.getInventory().getHolder();
            ItemStack clicked = event.getCurrentItem();
            // Buttons here are identified only by localized name, so items without one are
            // ignored.
            if (clicked == null || !clicked.hasItemMeta() || !clicked.getItemMeta().hasLocalizedName()) return;
            String lk = clicked.getItemMeta().getLocalizedName();
            if ("back".equals(lk)) { new MainMenuGUI(plugin).open(player); return; }
            // Colour buttons carry "color:<name>", and the text after the prefix is stored as
            // given, e.g. "color:RED" stores "RED".
            if (!lk.startsWith("color:")) return;
            String color = lk.substring("color:".length());
            org.zalrano.ZalraNoIsland.database.DatabaseManager db = plugin.getDatabaseManager();
            // Read, change one field, save: only barrierColor changes and every other setting is
            // written back as loaded.
            org.zalrano.ZalraNoIsland.database.DatabaseManager.IslandSettings s = db.getIslandSettings(h.ownerUuid);
            s.barrierColor = color;
            db.saveIslandSettings(h.ownerUuid, s);
            player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.f("gui-barrier-set-color", java.util.Map.of("color", color)));
            // 刷新界面
            org.zalrano.ZalraNoIsland.gui.BarrierSettingsGUI gui = new org.zalrano.ZalraNoIsland.gui.BarrierSettingsGUI(plugin);
            // The menu is rebuilt so the new choice shows straight away.
            gui.open(player, h.ownerUuid);
            return;
        }

        // 更多设置GUI
        if (event.getInventory().getHolder() instanceof org.zalrano.ZalraNoIsland.gui.MoreSettingsGUI.Holder) {
            // Settings menu: only "back" and "barrier" are buttons; every other item does nothing.
            event.setCancelled(true);
            org.zalrano.ZalraNoIsland.gui.MoreSettingsGUI.Holder h = (org.zalrano.ZalraNoIsland.gui.MoreSettingsGUI.Holder) event.getInventory().getHolder();
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || !clicked.hasItemMeta() || !clicked.getItemMeta().hasLocalizedName()) return;
            String lk = clicked.getItemMeta().getLocalizedName();
            if ("back".equals(lk)) { new org.zalrano.ZalraNoIsland.gui.MainMenuGUI(plugin).open(player); return; }
            // Passes the holder's owner on so the barrier menu edits the same island.
            if ("barrier".equals(lk)) { new org.zalrano.ZalraNoIsland.gui.BarrierSettingsGUI(plugin).open(player, h.ownerUuid); return; }
            return;
        }

        // Boss 挑战GUI：等级按钮带 level:N，与 /is boss start N 相同
        if (event.getInventory().getHolder() instanceof org.zalrano.ZalraNoIsland.gui.BossGUI.Holder) {
            // Boss menu: buttons carry localized names "back", "surrender" or "level:N".
            event.setCancelled(true);
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || !clicked.hasItemMeta() || !clicked.getItemMeta().hasLocalizedName()) return;
            String lk = clicked.getItemMeta().getLocalizedName();
            if ("back".equals(lk)) { new MainMenuGUI(plugin).open(player); return; }
            // The menu closes for any keyed click other than back; a key that is neither surrender
            // nor a level only closes it.
            player.closeInventory();
            if ("surrender".equals(lk)) player.performCommand("is boss surrender");
            else if (lk.startsWith("level:")) player.performCommand("is boss start " + lk.substring("level:".length()));
            return;
        }

        // Lucky 抽奖GUI
        if (event.getInventory().getHolder() instanceof org.zalrano.ZalraNoIsland.gui.LuckyGUI.Holder) {
            // Lucky draw menu: only the emerald starts a draw.
            event.setCancelled(true);
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || !clicked.hasItemMeta() || !clicked.getItemMeta().hasDisplayName()) return;
            if (clicked.getType() == Material.BARRIER) { new MainMenuGUI(plugin).open(player); return; }
            if (clicked.getType() == Material.GRAY_STAINED_GLASS_PANE) return;
            // Any material other than the barrier, filler and emerald is ignored.
            if (clicked.getType() != Material.EMERALD) return;

            // 开奖流程
            LuckyConfig cfg = plugin.getPluginRegister().getLuckyConfig();
            // A disabled lucky draw refuses before any location or money check.
            if (!cfg.isEnabled()) { player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.t("lucky-disabled")); return; }
            // 强制岛内开奖（管理员除外）
            if (!player.hasPermission("guyueisland.admin")) {
                // Players without the admin permission must be standing on an island they own or
                // belong to.
                try {
                    org.zalrano.ZalraNoIsland.world.WorldDataManager wdm = plugin.getPluginRegister().getWorldDataManager();
                    // Finds whose island contains the player's current location; null means no
                    // island there.
                    java.util.UUID ownerAt = wdm.findIslandOwnerAt(player.getLocation());
                    org.zalrano.ZalraNoIsland.database.DatabaseManager db = plugin.getDatabaseManager();
                    java.util.UUID belongOwner = db.getIslandOwnerUuidForMember(player.getUniqueId());
                    // Allowed when the island underfoot is the player's own, or is the island they
                    // are a member of. If any lookup throws, the catch below ends the check and
                    // the draw goes on.
                    boolean isAllowed = ownerAt != null && (
                        ownerAt.equals(player.getUniqueId()) || 
                        (belongOwner != null && ownerAt.equals(belongOwner))
                    );
                    if (!isAllowed) {
                        player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.t("lucky-must-on-own-island"));
                        return;
                    }
                } catch (Throwable ignored) {}
            }
            Economy eco = plugin.getPluginRegister().getEconomy();
            if (eco == null) { player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.t("no-economy")); return; }
            // The price is charged before the result is known, and the draw then runs on a delayed
            // task.
            double price = cfg.getPricePerDraw();
            if (!eco.has(player, price)) { player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.f("not-enough-money", java.util.Map.of("amount", String.format(java.util.Locale.US, "%.2f", price)))); return; }
            EconomyResponse rsp = eco.withdrawPlayer(player, price);
            // A failed withdrawal stops the draw before the delayed task is scheduled.
            if (!rsp.transactionSuccess()) { player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.t("withdraw-failed")); return; }

            // 开始开奖：先提示，并在一段延迟后显示结果
            player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.t("lucky-drawing"));
            // 3秒后（60 ticks）发放
            org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Runs 60 ticks after the click on the main thread, with a new Random per draw; a
                // null reward sends a failure notice, and the price already charged is not
                // returned.
                LuckyConfig.Reward r = cfg.pickRandomReward(new java.util.Random());
                if (r == null) { player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.t("lucky-failed")); return; }
                // 发放奖励
                grantReward(player, r);
                // 提示 & 音效 & 粒子
                String tierKeyWin = switch (r.tier) { case RARE -> "lucky-tier-rare"; case VALUABLE -> "lucky-tier-valuable"; case SPECIAL -> "lucky-tier-special"; default -> "lucky-tier-common"; };
                // Tier names come from the language file; any tier not listed in the switch above
                // is shown as common.
                String tierNameWin = Lang.t(tierKeyWin);
                player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.f("lucky-win", java.util.Map.of("tier", tierNameWin, "name", r.name)));
                try {
                    // CompatSound.parse resolves the sound by name and falls back to the given
                    // constant; any failure only skips the sound.
                    org.bukkit.Sound sound = CompatSound.parse("UI_TOAST_CHALLENGE_COMPLETE", org.bukkit.Sound.UI_TOAST_CHALLENGE_COMPLETE);
                    player.playSound(player.getLocation(), sound, 1F, 1.2F);
                } catch (Throwable ignored) {}
                try {
                    // Thirty spark particles one block above the player's feet, spread half a
                    // block on each axis.
                    player.getWorld().spawnParticle(org.bukkit.Particle.FIREWORKS_SPARK, player.getLocation().add(0,1,0), 30, 0.5,0.5,0.5, 0.02);
                } catch (Throwable ignored) {}
                // 非普通奖励全服广播
                if (r.tier != LuckyConfig.Tier.COMMON) {
                    // The same tier-to-key mapping is worked out again for the server-wide
                    // broadcast.
                    String tierKey = switch (r.tier) { case RARE -> "lucky-tier-rare"; case VALUABLE -> "lucky-tier-valuable"; case SPECIAL -> "lucky-tier-special"; default -> "lucky-tier-common"; };
                    String tierName = Lang.t(tierKey);
                    // Every tier other than COMMON is announced to all online players, naming the
                    // winner, the tier and the reward.
                    plugin.getServer().broadcastMessage(org.zalrano.ZalraNoIsland.config.Lang.f("lucky-broadcast", java.util.Map.of("player", player.getName(), "tier", tierName, "name", r.name)));
                }
            }, 60L);
            return;
        }
        
        // 检查是否是岛屿规则GUI
        if (event.getInventory().getHolder() instanceof IslandRulesGUI.Holder) {
            // Island rules menu: toggles are found by localized key and, as a fallback, by the
            // display name containing a translated label.
            event.setCancelled(true);
            
            ItemStack clickedItem = event.getCurrentItem();
            if (clickedItem == null || !clickedItem.hasItemMeta() || !clickedItem.getItemMeta().hasDisplayName()) {
                return;
            }
            
            // The barrier returns to the main menu before any permission check.
            if (clickedItem.getType() == Material.BARRIER) { new MainMenuGUI(plugin).open(player); return; }
            String clickedItemName = clickedItem.getItemMeta().getDisplayName();
            // The localized name is the rule key; the biome, members, effects and invite buttons
            // are matched only by display name.
            String ruleKey = clickedItem.getItemMeta().getLocalizedName();

            // 按键处理
            org.zalrano.ZalraNoIsland.database.DatabaseManager db = plugin.getDatabaseManager();
            // Changes always go to the island the clicker owns or belongs to, not to the island
            // the menu was opened for.
            java.util.UUID playerId = player.getUniqueId();
            // A player with no island and no membership gets no reaction.
            java.util.UUID ownerUuid = db.hasPlayerIsland(playerId) ? playerId : db.getIslandOwnerUuidForMember(playerId);
            if (ownerUuid == null) return;
            // Allowed are the owner and holders of the admin permission; otherwise the database
            // decides whether the clicker is an island admin.
            boolean ownerOrAdmin = playerId.equals(ownerUuid) || player.hasPermission("guyueisland.admin");
            // A failing admin lookup leaves the clicker refused.
            if (!ownerOrAdmin) { try { ownerOrAdmin = db.isIslandAdmin(ownerUuid, playerId); } catch (Throwable ignored) {} }
            if (!ownerOrAdmin) { player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.t("only-owner-can-modify-rules")); return; }
            // Settings are loaded here, one boolean is flipped by the first matching branch, and
            // they are saved below.
            org.zalrano.ZalraNoIsland.database.DatabaseManager.IslandSettings settings = db.getIslandSettings(ownerUuid);
            // The chain is tested in order and the first match wins, so a display name containing
            // two labels toggles only the earlier one; visitor PvP is matched by key here and by
            // name further down.
            if ("visitor_pvp".equals(ruleKey)) settings.visitorPvpAllowed = !settings.visitorPvpAllowed;
            else if ("pvp".equals(ruleKey)) settings.pvpEnabled = !settings.pvpEnabled;
            else if ("mob_spawning".equals(ruleKey)) settings.mobSpawning = !settings.mobSpawning;
            else if (clickedItemName.contains(Lang.t("rule-name-biome"))) {
                // 打开生物群系选择GUI（需要个人开群系权限）
                if (!player.hasPermission("guyueisland.biome.open")) { player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.t("biome-open-no-permission")); return; }
                // Opening the biome chooser returns before saving, so no setting is changed by
                // this click.
                new org.zalrano.ZalraNoIsland.gui.BiomeSelectGUI(plugin).open(player, ownerUuid);
                return;
            }
            else if ("explosion_protection".equals(ruleKey) || clickedItemName.contains(Lang.t("rule-name-explosion-protection"))) settings.explosionProtection = !settings.explosionProtection;
            else if ("fire_spread".equals(ruleKey) || clickedItemName.contains(Lang.t("rule-name-fire-spread"))) settings.fireSpread = !settings.fireSpread;
            else if ("fluid_flow".equals(ruleKey) || clickedItemName.contains(Lang.t("rule-name-fluid-flow"))) settings.fluidFlow = !settings.fluidFlow;
            else if ("redstone".equals(ruleKey) || clickedItemName.contains(Lang.t("rule-name-redstone"))) settings.redstoneInteract = !settings.redstoneInteract;
            else if (clickedItemName.contains(Lang.t("rule-name-visitor-pvp"))) { settings.visitorPvpAllowed = !settings.visitorPvpAllowed; }
            else if ("visitor_container".equals(ruleKey) || clickedItemName.contains(Lang.t("rule-name-visitor-container"))) settings.visitorContainerAllowed = !settings.visitorContainerAllowed;
            else if ("visitor_block".equals(ruleKey) || clickedItemName.contains(Lang.t("rule-name-visitor-block"))) settings.visitorBlockAllowed = !settings.visitorBlockAllowed;
            else if ("visitor_door_button".equals(ruleKey) || clickedItemName.contains(Lang.t("rule-name-visitor-door-button"))) settings.visitorDoorButtonAllowed = !settings.visitorDoorButtonAllowed;
            else if ("vehicle".equals(ruleKey) || clickedItemName.contains(Lang.t("rule-name-vehicle"))) settings.vehicleAllowed = !settings.vehicleAllowed;
            else if ("pickup_protect".equals(ruleKey) || clickedItemName.contains(Lang.t("rule-name-pickup-protection"))) settings.pickupProtect = !settings.pickupProtect;
            else if ("mob_griefing".equals(ruleKey) || clickedItemName.contains(Lang.t("rule-name-mob-griefing"))) settings.mobGriefing = !settings.mobGriefing;
            else if ("island_locked".equals(ruleKey) || clickedItemName.contains(Lang.t("rule-name-island-locked"))) settings.islandLocked = !settings.islandLocked;
            else if (clickedItemName.contains(Lang.t("rule-name-members"))) {
                // Members, effects and invite only open another menu and return without saving.
                new MembersGUI(plugin).open(player);
                return;
            } else if (clickedItemName.contains(Lang.t("rule-name-effects"))) {
                // 打开岛屿效果GUI
                java.util.UUID effectsOwner = plugin.getDatabaseManager().hasPlayerIsland(player.getUniqueId()) ? player.getUniqueId() : plugin.getDatabaseManager().getIslandOwnerUuidForMember(player.getUniqueId());
                if (effectsOwner != null) {
                    // Effects open for the island the player owns or belongs to; with neither,
                    // nothing opens.
                    new IslandEffectsGUI(plugin).open(player, effectsOwner);
                }
                return;
            } else if (clickedItemName.contains(Lang.t("rule-name-invite"))) {
                // 打开邀请GUI
                new InviteGUI(plugin).open(player);
                return;
            }
            // Reached only after a toggle, or when no branch matched, in which case unchanged
            // settings are written back.
            db.saveIslandSettings(ownerUuid, settings);
            // Reopening the rules menu shows the new state at once.
            new IslandRulesGUI(plugin).open(player, ownerUuid);
        }
        
        // 检查是否是岛屿成员GUI
        if (event.getInventory().getHolder() instanceof MembersGUI.Holder) {
            // Members menu: right-clicking a member's head removes that member from the holder's
            // island.
            event.setCancelled(true);
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || !clicked.hasItemMeta() || !clicked.getItemMeta().hasDisplayName()) return;
            // The barrier goes back to the rules menu of the island shown, for anyone.
            if (clicked.getType() == Material.BARRIER) { new IslandRulesGUI(plugin).open(player, ((MembersGUI.Holder) event.getInventory().getHolder()).ownerUuid); return; }
            MembersGUI.Holder h = (MembersGUI.Holder) event.getInventory().getHolder();
            java.util.UUID ownerUuid = h.ownerUuid;
            // 仅岛主或管理员可执行踢出操作
            if (!player.getUniqueId().equals(ownerUuid) && !player.hasPermission("guyueisland.admin")) { player.sendMessage(Lang.t("only-owner-can-kick")); return; }
            // Colour codes are stripped so the name can serve both the fallback lookup and the
            // kick message.
            String display = ChatColor.stripColor(clicked.getItemMeta().getDisplayName());
            if (clicked.getType() == Material.BARRIER) { new IslandRulesGUI(plugin).open(player, ownerUuid); return; }
            java.util.UUID targetUuid = null;
            // The localized name is read as the member's UUID; a missing or malformed value leaves
            // targetUuid null and the name is used instead.
            try { String uidStr = clicked.getItemMeta().getLocalizedName(); if (uidStr != null && !uidStr.isEmpty()) targetUuid = java.util.UUID.fromString(uidStr); } catch (Throwable ignored) {}
            org.bukkit.OfflinePlayer target = null;
            // The name fallback drops a trailing bracketed tag, e.g. "Name [Admin]" becomes
            // "Name", before looking the player up by name.
            if (targetUuid != null) target = org.bukkit.Bukkit.getOfflinePlayer(targetUuid); else target = org.bukkit.Bukkit.getOfflinePlayer(display.replaceAll(" \\[[^]]*]$", ""));
            if (target == null || target.getUniqueId() == null) return;
            // The owner can never be removed, whatever the click type.
            if (target.getUniqueId().equals(ownerUuid)) { player.sendMessage(Lang.t("cannot-kick-owner")); return; }
            // 仅右键触发踢出，左键什么都不做
            if (event.getClick().isRightClick()) {
                // Only a right click removes; the database reports whether the removal succeeded.
                boolean ok = plugin.getDatabaseManager().removeIslandMember(ownerUuid, target.getUniqueId());
                if (ok) {
                    player.sendMessage(Lang.f("member-kicked", java.util.Map.of("name", display)));
                    try {
                        org.bukkit.entity.Player kicked = plugin.getServer().getPlayer(target.getUniqueId());
                        if (kicked != null && kicked.isOnline()) {
                            String ownerName;
                            // If the owner's name lookup throws, the owner's UUID string is shown
                            // instead.
                            try { ownerName = plugin.getServer().getOfflinePlayer(ownerUuid).getName(); } catch (Throwable t) { ownerName = ownerUuid.toString(); }
                            kicked.sendMessage(Lang.f("you-were-kicked", java.util.Map.of("owner", ownerName)));
                        }
                    } catch (Throwable ignored) {}
                } else {
                    player.sendMessage(Lang.t("member-kick-failed"));
                }
                // 刷新成员列表
                new MembersGUI(plugin).open(player);
            }
            return;
        }
        
        // 检查是否是TPAGUI
        if (event.getInventory().getHolder() instanceof TPAGUI.Holder) {
            // Teleport request menu: each head carries the target's UUID as its localized name.
            event.setCancelled(true);
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || !clicked.hasItemMeta() || !clicked.getItemMeta().hasDisplayName()) return;
            if (clicked.getType() == Material.BARRIER) { new MainMenuGUI(plugin).open(player); return; }
            // 若总开关已关闭，拒绝
            try { if (!plugin.getPluginRegister().getSettingsConfig().isTpaEnabled()) { player.sendMessage(Lang.t("feature-disabled")); return; } } catch (Throwable ignored) {}
            String uidStr = clicked.getItemMeta().getLocalizedName();
            // Heads without a stored UUID are ignored.
            if (uidStr == null || uidStr.isEmpty()) return;
            try {
                // UUID.fromString throws IllegalArgumentException on bad text, caught below so the
                // click is dropped silently.
                java.util.UUID targetUuid = java.util.UUID.fromString(uidStr);
                org.bukkit.entity.Player target = plugin.getServer().getPlayer(targetUuid);
                if (target == null || !target.isOnline()) { player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.t("player-not-online")); return; }
                // The request is only sent to a target who is online, with a lifetime value of
                // 120_000 handed to the TPA manager.
                plugin.getPluginRegister().getTpaManager().sendRequest(player.getUniqueId(), targetUuid, 120_000L);
                // Both sides are told by name, the sender that the request went out and the target
                // that one arrived.
                player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.f("tpa-request-sent", java.util.Map.of("player", target.getName())));
                target.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.f("tpa-request-received", java.util.Map.of("player", player.getName())));
            } catch (IllegalArgumentException ignored) {}
            return;
        }

        // 职业选择GUI
        if (event.getInventory().getHolder() instanceof org.zalrano.ZalraNoIsland.gui.ProfessionGUI.Holder) {
            // Profession menu: a profession can be chosen only once.
            event.setCancelled(true);
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || !clicked.hasItemMeta()) return;
            // The barrier returns to the main menu before any key lookup.
            if (clicked.getType() == Material.BARRIER) { new MainMenuGUI(plugin).open(player); return; }
            String key = clicked.getItemMeta().getLocalizedName();
            String display = clicked.getItemMeta().getDisplayName();
            // Same key fallback as the main menu: when the localized name is missing or repeats
            // the display name, the marked lore line supplies the key.
            if (key == null || key.isEmpty() || key.equals(display)) {
                java.util.List<String> lore = clicked.getItemMeta().getLore();
                if (lore != null) { for (String l : lore) { if (l.startsWith("§7§o")) { key = l.substring(4); break; } } }
            }
            // Items with no key, such as decoration, are ignored.
            if (key == null || key.isEmpty()) return;
            // 已有职业则拒绝
            String exists = plugin.getDatabaseManager().getPlayerProfession(player.getUniqueId());
            if (exists != null && !exists.isEmpty()) {
                player.sendMessage(Lang.f("prof-already-chosen", java.util.Map.of("prof", exists)));
                return;
            }
            // The database call reports whether the profession was stored; only then are the menu
            // closed and base attributes applied.
            boolean ok = plugin.getDatabaseManager().setPlayerProfessionOnce(player.getUniqueId(), key);
            if (ok) {
                player.sendMessage(Lang.f("prof-chosen-success", java.util.Map.of("prof", display)));
                // The menu is closed before the base attributes are applied.
                player.closeInventory();
                // 立即应用职业基础属性
                try { plugin.getTalentService().applyProfessionBaseAttributes(player); } catch (Throwable ignored) {}
            } else {
                // A failed store only sends a notice; the menu stays open.
                player.sendMessage(Lang.t("prof-choose-failed"));
            }
            return;
        }

        // 天赋GUI点击
        if (event.getInventory().getHolder() instanceof org.zalrano.ZalraNoIsland.gui.TalentsGUI.Holder) {
            // Talents menu: each click buys one level of one talent node for the player's
            // profession.
            event.setCancelled(true);
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || !clicked.hasItemMeta() || !clicked.getItemMeta().hasDisplayName()) return;
            if (clicked.getType() == Material.BARRIER) { new MainMenuGUI(plugin).open(player); return; }
            // Paper items are informational and never buy anything.
            if (clicked.getType() == Material.PAPER) return;
            // 二次校验总开关
            try { if (!plugin.getPluginRegister().getSettingsConfig().isTalentsEnabled()) { player.sendMessage(Lang.t("feature-disabled")); return; } } catch (Throwable ignored) {}
            // Key resolution matches the main menu, and the lore fallback also skips null lore
            // lines.
            String key = clicked.getItemMeta().getLocalizedName();
            String name = clicked.getItemMeta().getDisplayName();
            if (key == null || key.isEmpty() || key.equals(name)) {
                java.util.List<String> lore = clicked.getItemMeta().getLore();
                if (lore != null) { for (String l : lore) { if (l != null && l.startsWith("§7§o")) { key = l.substring(4); break; } } }
            }
            // Items without a key do nothing.
            if (key == null || key.isEmpty()) return;
            // 校验职业与上限
            String prof = plugin.getDatabaseManager().getPlayerProfession(player.getUniqueId());
            // A player without a profession is sent to the profession chooser instead.
            if (prof == null || prof.isEmpty()) { player.sendMessage(Lang.t("prof-one-time")); new org.zalrano.ZalraNoIsland.gui.ProfessionGUI(plugin).open(player); return; }
            // Talent definitions are loaded anew on each click.
            org.zalrano.ZalraNoIsland.config.TalentConfig cfg = new org.zalrano.ZalraNoIsland.config.TalentConfig(plugin);
            org.zalrano.ZalraNoIsland.config.TalentConfig.ProfessionDef pd = cfg.getProfession(prof);
            // The key must be a node of the player's own profession; other keys are ignored.
            if (pd == null || !pd.nodes.containsKey(key)) return;
            org.zalrano.ZalraNoIsland.config.TalentConfig.NodeDef nd = pd.nodes.get(key);
            java.util.Map<String,Integer> levels = plugin.getDatabaseManager().getPlayerTalents(player.getUniqueId());
            // A talent never bought counts as level 0.
            int cur = levels.getOrDefault(key, 0);
            // At or above the node's maximum nothing is charged.
            if (cur >= nd.maxLevel) { player.sendMessage(Lang.t("level-maxed")); return; }
            int next = cur + 1;
            // Prices are listed per target level, so buying level 3 from level 2 reads index 2; a
            // list shorter than the target level makes the level free.
            double price = 0.0; if (nd.pricePerLevel != null && nd.pricePerLevel.size() >= next) price = nd.pricePerLevel.get(next-1);
            // Island level requirements use the same indexing; 0, or a short list, means no
            // requirement.
            int reqLvl = 0; if (nd.reqIslandLevel != null && nd.reqIslandLevel.size() >= next) reqLvl = nd.reqIslandLevel.get(next-1);
            // 选择操作的岛屿所有者（成员使用岛主）
            java.util.UUID self = player.getUniqueId();
            // The island level is taken from the island the player owns or, failing that, belongs
            // to.
            java.util.UUID ownerUuid = plugin.getDatabaseManager().hasPlayerIsland(self) ? self : plugin.getDatabaseManager().getIslandOwnerUuidForMember(self);
            if (ownerUuid == null) { player.sendMessage(Lang.t("no-island")); return; }
            org.zalrano.ZalraNoIsland.database.PlayerIslandData island = plugin.getDatabaseManager().getPlayerIsland(ownerUuid);
            // A missing island record counts as level 0.
            int islandLevel = island != null ? island.getIslandLevel() : 0;
            // The requirement is checked before any money is taken.
            if (reqLvl > 0 && islandLevel < reqLvl) { player.sendMessage(Lang.f("talent-need-island-level", java.util.Map.of("level", String.valueOf(reqLvl)))); return; }
            // 计费（Vault），若不足则提示
            if (price > 0) {
                // The economy is needed only when the level costs something.
                net.milkbowl.vault.economy.Economy eco = plugin.getPluginRegister().getEconomy();
                if (eco == null) { player.sendMessage(Lang.t("no-economy")); return; }
                if (!eco.has(player, price)) { player.sendMessage(Lang.f("not-enough-money", java.util.Map.of("amount", String.format(java.util.Locale.US, "%.2f", price)))); return; }
                // The withdrawal can fail after the balance check; then no level is granted.
                net.milkbowl.vault.economy.EconomyResponse rsp = eco.withdrawPlayer(player, price);
                if (!rsp.transactionSuccess()) { player.sendMessage(Lang.t("withdraw-failed")); return; }
            }
            // 写入并保存
            levels.put(key, next);
            // The whole talent map is saved with the new level included.
            boolean ok = plugin.getDatabaseManager().savePlayerTalents(player.getUniqueId(), levels);
            // A failed save gives back what the upgrade cost.
            if (!ok) { if (price > 0) plugin.getPluginRegister().getEconomy().depositPlayer(player, price); player.sendMessage(Lang.t("save-failed")); return; }
            // 音效与提示
            try { player.playSound(player.getLocation(), org.zalrano.ZalraNoIsland.nms.CompatSound.parse("ENTITY_EXPERIENCE_ORB_PICKUP", org.bukkit.Sound.ENTITY_EXPERIENCE_ORB_PICKUP), 0.8f, 1.2f); } catch (Throwable ignored) {}
            // Success is announced only after the save went through, and the menu is rebuilt to
            // show the new level.
            player.sendMessage(Lang.t("upgrade-success"));
            // 刷新天赋UI，立即反映最新等级
            new org.zalrano.ZalraNoIsland.gui.TalentsGUI(plugin).open(player);
            return;
        }
        
        // 检查是否是岛屿等级GUI
        if (event.getInventory().getHolder() instanceof IslandLevelGUI.Holder) {
            // Island level menu: only the barrier does anything.
            event.setCancelled(true);
            
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || !clicked.hasItemMeta() || !clicked.getItemMeta().hasDisplayName()) {
                return;
            }
            
            // The barrier returns to the main menu; all other items are display only.
            if (clicked.getType() == Material.BARRIER) { new MainMenuGUI(plugin).open(player); return; }
            
            // 等级GUI只显示信息，不处理升级逻辑
            return;
        }
        
        // 排行榜GUI：分类切换、翻页、返回
        if (event.getInventory().getHolder() instanceof org.zalrano.ZalraNoIsland.gui.LeaderboardGUI.Holder) {
            // Leaderboard menu: the holder remembers the category and page shown.
            event.setCancelled(true);
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || !clicked.hasItemMeta()) return;
            org.zalrano.ZalraNoIsland.gui.LeaderboardGUI.Holder h = (org.zalrano.ZalraNoIsland.gui.LeaderboardGUI.Holder) event.getInventory().getHolder();
            // Reading the localized name is guarded, so a failure leaves the key null and only the
            // material checks below apply.
            String key = null; try { key = clicked.getItemMeta().getLocalizedName(); } catch (Throwable ignored) {}
            // The barrier or a "back" key in any letter case returns to the main menu.
            if (clicked.getType() == Material.BARRIER || "back".equalsIgnoreCase(key)) { new MainMenuGUI(plugin).open(player); return; }
            if (key != null) {
                if (key.equals("cat:level")) { new org.zalrano.ZalraNoIsland.gui.LeaderboardGUI(plugin).open(player, "level", 0); return; }
                if (key.equals("cat:wealth")) { new org.zalrano.ZalraNoIsland.gui.LeaderboardGUI(plugin).open(player, "wealth", 0); return; }
                // The previous page never goes below 0; the next page is always one more than the
                // current, leaving its range to the leaderboard menu.
                if (key.equals("nav:prev")) { int p = Math.max(0, h.page - 1); new org.zalrano.ZalraNoIsland.gui.LeaderboardGUI(plugin).open(player, h.category, p); return; }
                if (key.equals("nav:next")) { int p = h.page + 1; new org.zalrano.ZalraNoIsland.gui.LeaderboardGUI(plugin).open(player, h.category, p); return; }
            }
            // 灰色填充等非交互
            if (clicked.getType() == Material.GRAY_STAINED_GLASS_PANE) return;
            // 其他点击关闭
            player.closeInventory();
            // Any other click that is not filler closes the leaderboard.
            return;
        }
        
        // 检查是否是岛屿效果GUI
        if (event.getInventory().getHolder() instanceof IslandEffectsGUI.Holder) {
            // Island effects menu: left click buys a permanent level, right click a timed effect.
            event.setCancelled(true);
            
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || !clicked.hasItemMeta() || !clicked.getItemMeta().hasDisplayName()) {
                return;
            }
            
            // 通过读取本地化字符串或Lore来识别按钮
            
            if (clicked.getType() == Material.BARRIER) { new MainMenuGUI(plugin).open(player); return; }
            // Gray glass panes are filler and do nothing.
            if (clicked.getType() == Material.GRAY_STAINED_GLASS_PANE) return;
            
            // 记录点击
            plugin.getLogger().info(Lang.f("debug-effects-gui-click", Map.of("player", player.getName(), "item", clicked.getType().name())));
            
            // 权限检查（只有岛主能开启/升级效果）
            org.zalrano.ZalraNoIsland.gui.IslandEffectsGUI.Holder holder = (org.zalrano.ZalraNoIsland.gui.IslandEffectsGUI.Holder) event.getInventory().getHolder();
            // The island edited is the one the menu was opened for, carried by the holder.
            java.util.UUID ownerUuid = holder.ownerUuid;
            // Only that island's owner or an admin may buy.
            if (!player.getUniqueId().equals(ownerUuid) && !player.hasPermission("guyueisland.admin")) { player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.t("only-owner-can-upgrade")); return; }
            // 采用本地化key解析：可跨语言
            String key = clicked.getItemMeta().getLocalizedName();
            String display = clicked.getItemMeta().getDisplayName();
            // Both raw values are written to the log to help trace which key a button carried.
            plugin.getLogger().info(Lang.f("debug-read-key", Map.of("localized", String.valueOf(key), "display", String.valueOf(display))));
            if (key == null || key.isEmpty() || key.equals(display)) {
                java.util.List<String> lore = clicked.getItemMeta().getLore();
                if (lore != null && !lore.isEmpty()) {
                    // 约定以 §7§o 开头的Lore行存放简短Key，例如 §7§ohealth
                    for (String l : lore) {
                        // A key found in the marked lore line is logged as it is taken.
                        if (l.startsWith("§7§o")) { key = l.substring(4); plugin.getLogger().info(Lang.f("debug-read-key-from-lore", Map.of("key", key))); break; }
                    }
                }
            }
            // Without a usable key the click is logged as a warning and ignored.
            if (key == null || key.isEmpty() || key.equals(display)) {
                // 无法识别为岛屿效果按钮
                plugin.getLogger().warning(Lang.t("debug-invalid-key"));
                return;
            }
            plugin.getLogger().info(Lang.f("debug-final-key", Map.of("key", key)));
            org.zalrano.ZalraNoIsland.database.DatabaseManager db = plugin.getDatabaseManager();
            // Current effect levels of the holder's island; both paths read or write these.
            org.zalrano.ZalraNoIsland.database.DatabaseManager.IslandEffects eff = db.getIslandEffects(ownerUuid);
            org.zalrano.ZalraNoIsland.config.EffectsConfig cfg = plugin.getPluginRegister().getEffectsConfig();
            Economy econ = plugin.getPluginRegister().getEconomy();
            // Both buying paths need the economy provider.
            if (econ == null) { player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.t("no-economy")); return; }
            if (event.getClick().isLeftClick()) {
                // 永久升级
                double price; int level; int max;
                switch (key) {
                    // The price is for the next level: at health level 2 the price for level 3 is
                    // charged.
                    case "health": level = eff.healthLevel; max = cfg.getMaxHealthLevel(); price = cfg.getHealthPriceForLevel(level + 1); break;
                    case "speed": level = eff.speedLevel; max = cfg.getMaxSpeedLevel(); price = cfg.getSpeedPriceForLevel(level + 1); break;
                    case "haste": level = eff.hasteLevel; max = cfg.getMaxHasteLevel(); price = cfg.getHastePriceForLevel(level + 1); break;
                    case "strength": level = eff.strengthLevel; max = cfg.getMaxStrengthLevel(); price = cfg.getStrengthPriceForLevel(level + 1); break;
                    case "jump": level = eff.jumpLevel; max = cfg.getMaxJumpLevel(); price = cfg.getJumpPriceForLevel(level + 1); break;
                    // Any other key, such as "fly", does nothing on a left click.
                    default: return;
                }
                // A maxed effect is refused before any money is taken.
                if (level >= max) { player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.t("level-maxed")); return; }
                if (!econ.has(player, price)) { player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.f("not-enough-money", java.util.Map.of("amount", String.format(java.util.Locale.US, "%.2f", price)))); return; }
                EconomyResponse rsp = econ.withdrawPlayer(player, price);
                // Nothing is raised unless the withdrawal succeeded.
                if (!rsp.transactionSuccess()) { player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.t("withdraw-failed")); return; }
                // 写入更新
                if (key.equals("health")) eff.healthLevel++; else if (key.equals("speed")) eff.speedLevel++; else if (key.equals("haste")) eff.hasteLevel++; else if (key.equals("strength")) eff.strengthLevel++; else if (key.equals("jump")) eff.jumpLevel++;
                // The raised level is saved for the owner's island, not for the buyer.
                db.saveIslandEffects(ownerUuid, eff);
                player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.t("upgrade-success"));
                // 升级后如果正在岛内，立即刷新本效果（重传送触发重新应用）
                try {
                    org.zalrano.ZalraNoIsland.world.WorldDataManager wdm = plugin.getPluginRegister().getWorldDataManager();
                    java.util.UUID atOwner = wdm.findIslandOwnerAt(player.getLocation());
                    if (atOwner != null && atOwner.equals(ownerUuid)) {
                        player.teleport(player.getLocation());
                    }
            } catch (Throwable ignored) {}
                // 刷新GUI
                new org.zalrano.ZalraNoIsland.gui.IslandEffectsGUI(plugin).open(player, ownerUuid);
            } else if (event.getClick().isRightClick()) {
                // 临时购买
                if ("health".equals(key)) {
                    // Health 暂不支持临时购买，只提示
                    player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.t("health-temp-not-supported"));
                    return;
                }
                if ("fly".equals(key)) {
                    // 临时飞行：按天限购
                    try {
                        // Timed flight must be enabled in the effects config.
                        if (!cfg.isTempFlyEnabled()) { player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.t("fly-not-enabled")); return; }
                        int max = cfg.getTempFlyMaxPurchasesPerDay();
                        int used = plugin.getDatabaseManager().getTodayCounter(ownerUuid, "temp_fly_purchases");
                        // A maximum of 0 or less means no daily limit; the counter is kept per
                        // island, so with a maximum of 3 a fourth purchase that day is refused.
                        if (max > 0 && used >= max) { player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.t("fly-daily-limit")); return; }
                        // 若已激活且未到期，提示并忽略
                        long expireAt = plugin.getDatabaseManager().getTempEffectExpireAt(ownerUuid, "fly");
                        long now = System.currentTimeMillis();
                        // Flight still running blocks a new purchase and shows when it ends.
                        if (expireAt > now) {
                            // 显示到期时刻
                            java.time.Instant inst = java.time.Instant.ofEpochMilli(expireAt);
                            java.time.ZoneId zone = java.time.ZoneId.systemDefault();
                            // The end time is shown in the server's default time zone.
                            String time = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(java.time.ZonedDateTime.ofInstant(inst, zone));
                            player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.f("fly-already-active", java.util.Map.of("time", time)));
                            return;
                        }
                        // A negative configured price is treated as 0, and a price of 0 skips the
                        // economy entirely.
                        double price = Math.max(0, cfg.getTempFlyPricePerPurchase());
                        if (price > 0 && !econ.has(player, price)) { player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.f("not-enough-money", java.util.Map.of("amount", String.format(java.util.Locale.US, "%.2f", price)))); return; }
                        if (price > 0) { net.milkbowl.vault.economy.EconomyResponse rsp = econ.withdrawPlayer(player, price); if (!rsp.transactionSuccess()) { player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.t("withdraw-failed")); return; } }
                        // 生效：设置到期时间
                        int minutes = Math.max(1, cfg.getTempFlyMinutesPerPurchase());
                        // Duration is at least one minute, turned into milliseconds as a long: 30
                        // minutes gives 1_800_000.
                        db.addTempEffect(ownerUuid, "fly", 1, minutes * 60_000L); // levelDelta 仅为保持结构，fly固定1
                        // The daily counter goes up only after the effect has been added.
                        plugin.getDatabaseManager().incrementTodayCounter(ownerUuid, "temp_fly_purchases");
                        // 显示精确的日期与时间
                        long newExpire = plugin.getDatabaseManager().getTempEffectExpireAt(ownerUuid, "fly");
                        String time;
                        try {
                            java.time.Instant inst = java.time.Instant.ofEpochMilli(newExpire);
                            java.time.ZoneId zone = java.time.ZoneId.systemDefault();
                            time = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(java.time.ZonedDateTime.ofInstant(inst, zone));
                        } catch (Throwable t) {
                            // If formatting fails, the raw epoch milliseconds are shown instead.
                            time = String.valueOf(newExpire);
                        }
                        player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.f("fly-purchase-success", java.util.Map.of("minutes", String.valueOf(minutes))));
                        player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.f("fly-expire-at", java.util.Map.of("time", time)));
                        // 在该岛屿范围内则立即提示并重传送以触发应用
                        try {
            org.zalrano.ZalraNoIsland.world.WorldDataManager wdm = plugin.getPluginRegister().getWorldDataManager();
            java.util.UUID atOwner = wdm.findIslandOwnerAt(player.getLocation());
                            if (atOwner != null && atOwner.equals(ownerUuid)) {
                                player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.t("fly-applied-now"));
                                player.teleport(player.getLocation());
                            }
            } catch (Throwable ignored) {}
                        // The menu is rebuilt so the new state of flight shows straight away.
                        new org.zalrano.ZalraNoIsland.gui.IslandEffectsGUI(plugin).open(player, ownerUuid);
                    } catch (Throwable ignored) {}
                    return;
                }
                else { player.closeInventory(); optionsHintAndCapture(player, key, cfg.getTempDurationsMinutes(), cfg, ownerUuid, econ); return; }
            }
            // Click types that are neither left nor right do nothing here.
            return;
        }
        
        // 邀请GUI（已整合按键处理）
        if (event.getInventory().getHolder() instanceof org.zalrano.ZalraNoIsland.gui.InviteGUI.Holder) {
            // Invite menu: each head's display name is the online player to invite.
            event.setCancelled(true);
            org.bukkit.inventory.ItemStack clicked = event.getCurrentItem();
            if (clicked == null || !clicked.hasItemMeta() || !clicked.getItemMeta().hasDisplayName()) return;
            if (clicked.getType() == org.bukkit.Material.BARRIER) { new org.zalrano.ZalraNoIsland.gui.MainMenuGUI(plugin).open(player); return; }
            java.util.UUID inviter = player.getUniqueId();
            // The target is found by exact online name after stripping colours, so only online
            // players can be invited.
            String targetName = org.bukkit.ChatColor.stripColor(clicked.getItemMeta().getDisplayName());
            org.bukkit.entity.Player target = org.bukkit.Bukkit.getPlayerExact(targetName);
            if (target == null) { player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.t("player-not-online")); return; }
            // 解析岛主，仅岛主可发起邀请
            java.util.UUID ownerUuid = plugin.getDatabaseManager().hasPlayerIsland(inviter) ? inviter : plugin.getDatabaseManager().getIslandOwnerUuidForMember(inviter);
            // A player with no island and no membership resolves to null and is refused, like a
            // plain member.
            if (!inviter.equals(ownerUuid)) { player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.t("only-owner-can-invite")); return; }
            // A target who already has an island world cannot be invited.
            if (plugin.getPluginRegister().getWorldDataManager().hasPlayerWorld(target.getUniqueId())) { player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.t("target-has-island")); return; }
            // A target may hold only one pending invite at a time.
            if (plugin.getPluginRegister().getInviteManager().getInvite(target.getUniqueId()) != null) { player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.t("target-has-pending-invite")); return; }
            // The invite is stored with a lifetime value of 120_000 before both players are told.
            plugin.getPluginRegister().getInviteManager().sendInvite(inviter, target.getUniqueId(), 120_000L);
            player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.f("invite-sent", java.util.Map.of("target", target.getName())));
            target.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.f("invite-received", java.util.Map.of("inviter", player.getName())));
        }
        
        // 生物群系选择GUI（需要个人开群系与个人应用群系权限）
        if (event.getInventory().getHolder() instanceof org.zalrano.ZalraNoIsland.gui.BiomeSelectGUI.Holder) {
            // Biome chooser: applying needs a personal permission, and choosing a given biome
            // needs a permission for that biome.
            event.setCancelled(true);
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || !clicked.hasItemMeta() || !clicked.getItemMeta().hasDisplayName()) return;
            // The barrier cancels and goes back to the rules menu of the same island.
            if (clicked.getType() == Material.BARRIER) {
                // 取消：返回岛屿规则界面
                org.zalrano.ZalraNoIsland.gui.BiomeSelectGUI.Holder h = (org.zalrano.ZalraNoIsland.gui.BiomeSelectGUI.Holder) event.getInventory().getHolder();
                new org.zalrano.ZalraNoIsland.gui.IslandRulesGUI(plugin).open(player, h.ownerUuid);
                return;
            }
            // Gray glass panes are filler.
            if (clicked.getType() == Material.GRAY_STAINED_GLASS_PANE) return;
            // The biome is taken from the colour-stripped display name and later matched against
            // Bukkit biome names.
            String biomeName = org.bukkit.ChatColor.stripColor(clicked.getItemMeta().getDisplayName());
            if (biomeName == null || biomeName.isEmpty()) return;
            org.zalrano.ZalraNoIsland.gui.BiomeSelectGUI.Holder holder = (org.zalrano.ZalraNoIsland.gui.BiomeSelectGUI.Holder) event.getInventory().getHolder();
            // The biome is changed for the island held by the menu, not necessarily the clicker's
            // own.
            java.util.UUID ownerUuid = holder.ownerUuid;
            // 应用群系权限校验：需要个人群系权限；应用到他人需要“应用他人”权限，或者作为管理员
            org.zalrano.ZalraNoIsland.database.DatabaseManager db = plugin.getDatabaseManager();
            java.util.UUID playerId = player.getUniqueId();
            boolean isOwner = playerId.equals(ownerUuid);
            boolean isMember = false;
            // Membership is found by scanning the island's member list; a failing lookup leaves
            // the player a non-member.
            try {
                java.util.List<java.util.UUID> members = db.listIslandMemberUuids(ownerUuid);
                for (java.util.UUID m : members) { if (playerId.equals(m)) { isMember = true; break; } }
            } catch (Throwable ignored) {}
            boolean canApply = false;
            // Admins may always apply; owners need the apply permission; members need the
            // apply.others permission; anyone else is refused.
            if (player.hasPermission("guyueisland.admin")) canApply = true;
            else if (isOwner && player.hasPermission("guyueisland.biome.apply")) canApply = true;
            else if (isMember && player.hasPermission("guyueisland.biome.apply.others")) canApply = true;
            if (!canApply) {
                player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.t("biome-apply-no-permission"));
                return;
            }
            // 生物群系使用权限：guyueisland.biome.type.<biome>
            String biomeNode = "guyueisland.biome.type." + biomeName.toLowerCase();
            // The per-biome node is the lower-cased name appended to the type prefix, e.g.
            // "PLAINS" needs "guyueisland.biome.type.plains".
            if (!player.hasPermission(biomeNode)) {
                player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.f("biome-select-no-permission", java.util.Map.of("biome", biomeName)));
                return;
            }
            // 保存选择并应用到岛屿世界
            org.zalrano.ZalraNoIsland.database.DatabaseManager.IslandSettings settings = db.getIslandSettings(ownerUuid);
            // The name is saved as displayed before the world is changed, so it is stored even if
            // painting the area fails.
            settings.islandBiome = biomeName;
            db.saveIslandSettings(ownerUuid, settings);
            // Painting the world region happens on the clicking thread; failures there are
            // swallowed inside the method.
            applyIslandBiome(ownerUuid, biomeName);
            player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.f("biome-set-success", java.util.Map.of("biome", biomeName)));
            // 返回岛屿规则GUI
            new org.zalrano.ZalraNoIsland.gui.IslandRulesGUI(plugin).open(player, ownerUuid);
        }
    }

    /**
     * Finds the island's world, picks a Bukkit biome (swapped for a nether one in nether worlds),
     * and paints a square around the island spawn across the full world height through the NMS
     * bridge. Any failure leaves the world unchanged without an error.
     */
    private void applyIslandBiome(java.util.UUID ownerUuid, String biomeName) {
        try {
            org.zalrano.ZalraNoIsland.world.WorldDataManager wdm = plugin.getPluginRegister().getWorldDataManager();
            // The island record gives the world name and spawn coordinates; no record means
            // nothing is painted.
            org.zalrano.ZalraNoIsland.database.PlayerIslandData data = wdm.getDatabaseManager().getPlayerIsland(ownerUuid);
            if (data == null) return;
            org.bukkit.World world = org.bukkit.Bukkit.getWorld(data.getWorldName());
            // The world must be loaded, since Bukkit.getWorld only finds loaded worlds.
            if (world == null) return;
            // 地狱环境自动选择等效生物群系（避免仅地表群系导致实际体验无变化）
            String targetBiomeName = biomeName;
            try {
                org.bukkit.World.Environment env = world.getEnvironment();
                // Only nether worlds swap the choice; other environments use the name as given.
                if (env == org.bukkit.World.Environment.NETHER) {
                    String up = String.valueOf(biomeName).trim().toUpperCase(java.util.Locale.ROOT);
                    // 如果传入的已经是地狱群系，不做改变；否则按简单映射到地狱等效群系
                    boolean isNetherBiome = up.equals("NETHER_WASTES") || up.equals("CRIMSON_FOREST") ||
                            up.equals("WARPED_FOREST") || up.equals("SOUL_SAND_VALLEY") || up.equals("BASALT_DELTAS");
                    if (!isNetherBiome) {
                        // An overworld biome chosen for a nether island is replaced by its mapped
                        // nether counterpart.
                        targetBiomeName = mapToNetherBiome(up);
                    }
                }
            } catch (Throwable ignored) {}
            org.bukkit.block.Biome biome;
            try {
                // An unknown biome name falls back to NETHER_WASTES in the nether and PLAINS
                // elsewhere.
                biome = org.bukkit.block.Biome.valueOf(targetBiomeName.toUpperCase());
            } catch (Exception e) {
                biome = world.getEnvironment() == org.bukkit.World.Environment.NETHER ? org.bukkit.block.Biome.NETHER_WASTES : org.bukkit.block.Biome.PLAINS;
            }
            // 以岛屿出生点为中心，半径采用schematic配置的边界
            int radius;
            try {
                org.zalrano.ZalraNoIsland.config.SchematicConfig cfg = plugin.getPluginRegister().getSchematicConfig();
                // The radius is the configured boundary in chunks times 16, at least 16: 4 chunks
                // give 64, 0 give 16, and with no config the default of 6 gives 96.
                int chunks = cfg != null ? cfg.getBoundaryChunksRadius() : 6;
                radius = Math.max(16, chunks * 16);
            } catch (Exception ex) { radius = 96; }
            // The square is centred on the island spawn, not on the player.
            int cx = data.getSpawnX();
            int cz = data.getSpawnZ();
            // With spawn X of 100 and radius 64 the X range is 36 to 164; Z works the same.
            int minX = cx - radius, maxX = cx + radius, minZ = cz - radius, maxZ = cz + radius;
            int minY = world.getMinHeight();
            // The whole height range of the world is covered.
            int maxY = world.getMaxHeight();
            org.zalrano.ZalraNoIsland.nms.NmsBridge nms = plugin.getPluginRegister().getNms();
            // Without an NMS bridge nothing is painted, though the setting was already saved by
            // the caller.
            if (nms != null) nms.setBiomeArea(world, minX, minY, minZ, maxX, maxY, maxZ, biome);
        } catch (Throwable ignored) {}
    }

    // 将任意（通常为常规群系名）映射到地狱等效群系
    private String mapToNetherBiome(String overworldBiomeName) {
        // A null name maps to NETHER_WASTES.
        if (overworldBiomeName == null) return "NETHER_WASTES";
        String k = overworldBiomeName.trim().toUpperCase(java.util.Locale.ROOT);
        // Names are trimmed and upper-cased before matching, so "desert" and "DESERT" both give
        // SOUL_SAND_VALLEY; any unlisted biome gives NETHER_WASTES.
        switch (k) {
            case "DESERT": return "SOUL_SAND_VALLEY";
            case "JUNGLE": return "WARPED_FOREST";
            case "SAVANNA": return "CRIMSON_FOREST";
            case "TAIGA": return "BASALT_DELTAS";
            // SNOWY_TUNDRA and SNOWY_PLAINS both map to the same nether biome, so either name
            // works.
            case "SNOWY_TUNDRA": // 兼容旧名
            case "SNOWY_PLAINS": return "SOUL_SAND_VALLEY"; // 偏冷调
            case "SWAMP":
            case "MANGROVE_SWAMP": return "CRIMSON_FOREST";
            case "PLAINS":
            default: return "NETHER_WASTES";
        }
    }

    /**
     * Hands out one lucky-draw reward by its type, matched case-insensitively; an unlisted type
     * gives nothing, and any failure is swallowed so the draw's messages still follow.
     */
    private void grantReward(Player player, org.zalrano.ZalraNoIsland.config.LuckyConfig.Reward r) {
        try {
            switch (r.type.toUpperCase(Locale.ROOT)) {
                case "ITEM":
                    // Item rewards with no material or AIR give nothing.
                    if (r.itemMaterial != null && r.itemMaterial != Material.AIR) {
                        // The stack size is at least 1, even if the configured amount is 0 or
                        // negative.
                        ItemStack it = new ItemStack(r.itemMaterial, Math.max(1, r.itemAmount));
                        player.getInventory().addItem(it);
                    }
                    break;
                case "MONEY": {
                    Economy econ = plugin.getPluginRegister().getEconomy();
                    // Money is paid only with an economy provider and a positive amount.
                    if (econ != null && r.moneyAmount > 0) econ.depositPlayer(player, r.moneyAmount);
                    break;
                }
                case "XP":
                    // Negative experience amounts are raised to 0.
                    player.giveExp(Math.max(0, r.xpAmount));
                    break;
                case "POTION":
                    try {
                        // The configured amplifier is one-based, so level 2 becomes amplifier 1;
                        // duration is configured in seconds and turned into ticks with a floor of
                        // 20: 10 seconds give 200 ticks.
                        org.bukkit.potion.PotionEffect eff = CompatPotion
                                .createEffect(r.potionType, Math.max(0, r.potionAmplifier - 1), Math.max(20, r.potionDuration * 20));
                        if (eff != null) player.addPotionEffect(eff, true);
                    } catch (Throwable ignored) {}
                    break;
                case "ENTITY": {
                    org.bukkit.entity.EntityType type;
                    // An unknown entity type name ends this reward without spawning anything.
                    try { type = org.bukkit.entity.EntityType.valueOf(r.entityType.toUpperCase()); }
                    catch (Throwable ex) { break; }
                    // At least one entity is spawned.
                    int count = Math.max(1, r.entityAmount);
                    for (int i = 0; i < count; i++) {
                        try {
                            // 在玩家周围随机偏移生成
                            java.util.concurrent.ThreadLocalRandom rnd = java.util.concurrent.ThreadLocalRandom.current();
                            // Each entity spawns at a random offset of up to one block in X and Z
                            // around the player, at the same height.
                            org.bukkit.Location loc = player.getLocation().clone().add((rnd.nextDouble()-0.5)*2.0, 0, (rnd.nextDouble()-0.5)*2.0);
                            org.bukkit.entity.Entity e = player.getWorld().spawnEntity(loc, type);
                            if (type == org.bukkit.entity.EntityType.PRIMED_TNT && e instanceof org.bukkit.entity.TNTPrimed tnt) {
                                // Primed TNT gets a random fuse of 40 to 79 ticks.
                                int fuse = 40 + java.util.concurrent.ThreadLocalRandom.current().nextInt(40); // 2-4秒起爆（40-79 ticks）
                                tnt.setFuseTicks(fuse);
                            }
                        } catch (Throwable ignored) {}
                    }
                    break;
                }
                case "COMMAND": {
                    // The command's {player} placeholder becomes the winner's name, and the
                    // command runs as the console.
                    String cmd = r.command.replace("{player}", player.getName());
                    plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), cmd);
                    break;
                }
            }
        } catch (Throwable ignored) {}
    }

    // 使用聊天输入选择临时效果时长，并在主线程完成扣费与发放
    private void optionsHintAndCapture(Player player, String kind, java.util.List<Integer> options, org.zalrano.ZalraNoIsland.config.EffectsConfig cfg, java.util.UUID ownerUuid, Economy econ) {
        // Sends the allowed durations, e.g. "[5, 10, 30]", and waits for the player's next chat
        // line. The caller has already closed the inventory so the player can type.
        player.sendMessage(Lang.f("temp-duration-prompt", Map.of("options", options.toString())));
        // Each right-click on a temporary effect registers a fresh anonymous listener for that one
        // player, in place of the one still waiting from an earlier click. It goes with the
        // player's next chat line, or when the player leaves.
        Listener[] holder = new Listener[1];
        // The listener captures the player, effect kind, options, config, island owner and economy
        // of the click that opened it.
        holder[0] = new Listener() {
            @EventHandler
            public void onChat(AsyncPlayerChatEvent e) {
                // Chat from any other player passes through untouched.
                if (!e.getPlayer().getUniqueId().equals(player.getUniqueId())) return;
                // Cancelled so the typed number never reaches public chat.
                e.setCancelled(true);
                // Unregistered before parsing, so the player gets exactly one attempt; invalid or
                // unsupported input ends the prompt.
                org.bukkit.event.HandlerList.unregisterAll(this);
                // Two-argument remove clears the entry only while it still points to this
                // listener, so a newer prompt's entry survives.
                durationPrompts.remove(player.getUniqueId(), this);
                int minutes;
                // Only whole numbers are accepted; surrounding spaces are trimmed.
                try { minutes = Integer.parseInt(e.getMessage().trim()); } catch (Exception ex) { player.sendMessage(Lang.t("invalid-minutes")); return; }
                // The number must be one of the configured durations.
                if (!options.contains(minutes)) { player.sendMessage(Lang.f("unsupported-minutes", Map.of("minutes", String.valueOf(minutes)))); return; }
                // 计算价格（每级每分钟，暂按1级购入）：
                int levelToBuy = 1;
                double perMin;
                switch (kind) {
                    case "health": perMin = cfg.getTempHealthPricePerLevelPerMinute(); break;
                    case "speed": perMin = cfg.getTempSpeedPricePerLevelPerMinute(); break;
                    case "haste": perMin = cfg.getTempHastePricePerLevelPerMinute(); break;
                    case "strength": perMin = cfg.getTempStrengthPricePerLevelPerMinute(); break;
                    case "jump": perMin = cfg.getTempJumpPricePerLevelPerMinute(); break;
                    // Kinds without a timed price end the prompt without charging.
                    default: return;
                }
                // One level is bought: 2.5 per level per minute for 10 minutes costs 25.0.
                double price = perMin * levelToBuy * minutes;
                // 聊天事件为异步，回到主线程执行扣费与发放
                org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
                    // Balance and withdrawal run on the main thread via runTask, since the chat
                    // event fires asynchronously.
                    if (!econ.has(player, price)) { player.sendMessage(Lang.f("not-enough-money", Map.of("amount", String.format(java.util.Locale.US, "%.2f", price)))); return; }
                    net.milkbowl.vault.economy.EconomyResponse rsp = econ.withdrawPlayer(player, price);
                    if (!rsp.transactionSuccess()) { player.sendMessage(Lang.t("economy-withdraw-failed")); return; }
                    // The timed effect is added to the owner's island for the chosen minutes in
                    // milliseconds, only after the money was taken.
                    plugin.getDatabaseManager().addTempEffect(ownerUuid, kind, levelToBuy, minutes * 60_000L);
                    // The confirmation names the effect key and the minutes bought.
                    player.sendMessage(Lang.f("temp-effect-purchased", Map.of("key", kind, "minutes", String.valueOf(minutes))));
                    // 临时效果购买生效后，如果当前在该岛屿内，立即刷新位置以触发重新应用
                    try {
            org.zalrano.ZalraNoIsland.world.WorldDataManager wdm = plugin.getPluginRegister().getWorldDataManager();
            java.util.UUID atOwner = wdm.findIslandOwnerAt(player.getLocation());
                        if (atOwner != null && atOwner.equals(ownerUuid)) {
                            player.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.t("temp-effect-applied"));
                            player.teleport(player.getLocation());
                        }
            } catch (Throwable ignored) {}
                });
            }

            @EventHandler
            public void onQuit(org.bukkit.event.player.PlayerQuitEvent e) {
                // Leaving the server drops the waiting prompt, so a listener never outlives the
                // player's session.
                if (!e.getPlayer().getUniqueId().equals(player.getUniqueId())) return;
                org.bukkit.event.HandlerList.unregisterAll(this);
                durationPrompts.remove(player.getUniqueId(), this);
            }
        };
        // put returns any prompt still waiting from an earlier click; it is unregistered before
        // the new one is registered, so at most one listens per player.
        Listener waiting = durationPrompts.put(player.getUniqueId(), holder[0]);
        if (waiting != null) org.bukkit.event.HandlerList.unregisterAll(waiting);
        // Registered last, after the map entry is set, so the chat handler can find and remove its
        // own entry.
        org.bukkit.Bukkit.getPluginManager().registerEvents(holder[0], plugin);
    }
    
    /**
     * Drags can spread items over several slots without a click event, so they are blocked
     * separately.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        
        // 检查是否是岛屿选择GUI
        if (event.getInventory().getHolder() instanceof IslandSelectionGUI.IslandSelectionHolder) {
            // Only the island selection menu blocks drags here.
            event.setCancelled(true);
        }
    }
    
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) {
            return;
        }
        
        // 检查是否是岛屿选择GUI
        if (event.getInventory().getHolder() instanceof IslandSelectionGUI.IslandSelectionHolder) {
        }
    }
}
