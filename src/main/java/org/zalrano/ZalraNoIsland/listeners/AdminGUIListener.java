/*
 * Routes clicks in the admin inventory menus to admin actions. A click counts as an admin menu
 * only when the view title matches one of the localized titles from Lang. Such a click is then
 * cancelled, the admin permission is checked, and the click goes to one handler per menu, which
 * picks the button by a substring of its display name or by its item type. Choosing an island in
 * the island or player list stores the owner UUID for that admin in playerSelectedIsland. The
 * detail menu later reads it for delete, reset and kick. playerMenuState records a label for the
 * menu last opened for each admin.
 */
package org.zalrano.ZalraNoIsland.listeners;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.database.DatabaseManager;
import org.zalrano.ZalraNoIsland.database.PlayerIslandData;
import org.zalrano.ZalraNoIsland.gui.AdminGUI;

/**
 * 管理界面事件监听器
 */
public class AdminGUIListener implements Listener {
    private final ZalraNoIsland plugin;
    private final AdminGUI adminGUI;
    /**
     * Label of the menu last opened for each admin, keyed by the admin's UUID, such as
     * "island_management" or "main_menu"; handlers write it right after opening a menu.
     */
    private final Map<UUID, String> playerMenuState = new HashMap<>();
    /**
     * Owner UUID of the island each admin picked from a list. handleIslandDetailClick needs this
     * entry, so it must be stored before the detail menu is used.
     */
    private final Map<UUID, UUID> playerSelectedIsland = new HashMap<>();

    public AdminGUIListener(ZalraNoIsland plugin) {
        this.plugin = plugin;
        // AdminGUI builds and opens the menus; this listener only reacts to clicks in them.
        this.adminGUI = new AdminGUI(plugin);
    }

    /**
     * HIGH priority with ignoreCancelled means clicks already cancelled by an earlier listener are
     * skipped here.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) event.getWhoClicked();
        
        // The title check comes before cancelling, so clicks in any other inventory are left
        // untouched.
        if (!isAdminGUI(event.getView().getTitle())) return;
        
        // Cancelling before the permission check means even a player without the admin permission
        // cannot move items out of an admin menu.
        event.setCancelled(true);
        
        if (!player.hasPermission("guyueisland.admin")) {
            player.sendMessage(Lang.t("no-admin-permission"));
            return;
        }
        
        ItemStack clickedItem = event.getCurrentItem();
        // An empty slot gives a null or AIR item, and there is no button to dispatch.
        if (clickedItem == null || clickedItem.getType() == Material.AIR) return;
        
        String title = event.getView().getTitle();
        handleAdminGUIClick(player, clickedItem, title);
    }

    /**
     * The first three titles may appear anywhere in the view title. The detail title is matched as
     * a prefix, because the player name follows it. With a template "Island: {player}" the prefix
     * is "Island: ".
     */
    private boolean isAdminGUI(String title) {
        final String tMain = Lang.t("gui-admin-title");
        final String tIslands = Lang.t("gui-admin-islands-title");
        final String tPlayers = Lang.t("gui-admin-players-title");
        final String tDetailPrefix = Lang.t("gui-admin-detail-title").replace("{player}", ""); // prefix
        return title.contains(tMain)
                || title.contains(tIslands)
                || title.contains(tPlayers)
                || title.startsWith(tDetailPrefix);
    }

    /**
     * Because contains is used, the order of these tests decides ties. If the main title text also
     * appears inside another title, the main-menu handler wins.
     */
    private void handleAdminGUIClick(Player player, ItemStack clickedItem, String title) {
        ItemMeta meta = clickedItem.getItemMeta();
        // Items without meta have no display name to match, so they are ignored.
        if (meta == null) return;
        
        String displayName = meta.getDisplayName();
        
        if (title.contains(Lang.t("gui-admin-title"))) {
            handleMainMenuClick(player, displayName);
        } else if (title.contains(Lang.t("gui-admin-islands-title"))) {
            handleIslandManagementClick(player, clickedItem, displayName);
        } else if (title.contains(Lang.t("gui-admin-players-title"))) {
            handlePlayerManagementClick(player, clickedItem, displayName);
        } else if (title.startsWith(Lang.t("gui-admin-detail-title").replace("{player}", ""))) {
            handleIslandDetailClick(player, clickedItem, displayName);
        }
    }

    /**
     * Each button is found by a substring of its localized name, and the first match in this order
     * wins. The settings button only sends a message.
     */
    private void handleMainMenuClick(Player player, String displayName) {
        if (displayName.contains(Lang.t("gui-admin-item-islands-name"))) {
            adminGUI.openIslandManagement(player);
            playerMenuState.put(player.getUniqueId(), "island_management");
        } else if (displayName.contains(Lang.t("gui-admin-item-players-name"))) {
            adminGUI.openPlayerManagement(player);
            playerMenuState.put(player.getUniqueId(), "player_management");
        } else if (displayName.contains(Lang.t("gui-admin-item-settings-name"))) {
            player.sendMessage(Lang.t("admin-settings-wip"));
        } else if (displayName.contains(Lang.t("gui-admin-item-stats-name"))) {
            showStatistics(player);
        } else if (displayName.contains(Lang.t("gui-admin-close-name"))) {
            player.closeInventory();
        }
    }

    private void handleIslandManagementClick(Player player, ItemStack clickedItem, String displayName) {
        if (displayName.contains(Lang.t("gui-admin-return-main-name"))) {
            adminGUI.openMainMenu(player);
            playerMenuState.put(player.getUniqueId(), "main_menu");
            return;
        }
        
        // Island entries are GRASS_BLOCK items named from the island-name template with the player
        // filled in. Colour codes are stripped from both the name and the template, and the
        // template's fixed text is cut away. With template "{player}'s island", "Name's island"
        // becomes "Name".
        if (clickedItem.getType() == Material.GRASS_BLOCK) {
            // 从显示名称中提取玩家名称
            String stripped = ChatColor.stripColor(displayName);
            // 去除格式化文本，保留玩家名
            String islandNamePattern = ChatColor.stripColor(Lang.t("gui-admin-item-island-name").replace("{player}", ""));
            String playerName = stripped.replace(islandNamePattern, "").trim();
            
            // The name is resolved by an exact, case-sensitive match against the stored islands.
            UUID islandOwnerUuid = getPlayerUUIDByName(playerName);
            if (islandOwnerUuid != null) {
                playerSelectedIsland.put(player.getUniqueId(), islandOwnerUuid);
                adminGUI.openIslandDetail(player, islandOwnerUuid);
                playerMenuState.put(player.getUniqueId(), "island_detail");
            } else {
                player.sendMessage(Lang.t("admin-player-island-not-found"));
            }
        }
    }

    private void handlePlayerManagementClick(Player player, ItemStack clickedItem, String displayName) {
        if (displayName.contains(Lang.t("gui-admin-return-main-name"))) {
            adminGUI.openMainMenu(player);
            playerMenuState.put(player.getUniqueId(), "main_menu");
            return;
        }
        
        // Player entries are heads whose display name, with colour codes stripped, is the player
        // name itself.
        if (clickedItem.getType() == Material.PLAYER_HEAD) {
            String playerName = ChatColor.stripColor(displayName);
            UUID islandOwnerUuid = getPlayerUUIDByName(playerName);
            if (islandOwnerUuid != null) {
                playerSelectedIsland.put(player.getUniqueId(), islandOwnerUuid);
                adminGUI.openIslandDetail(player, islandOwnerUuid);
                playerMenuState.put(player.getUniqueId(), "island_detail");
            } else {
                player.sendMessage(Lang.f("admin-player-not-found", Map.of("player", playerName)));
            }
        }
    }

    private void handleIslandDetailClick(Player player, ItemStack clickedItem, String displayName) {
        UUID islandOwnerUuid = playerSelectedIsland.get(player.getUniqueId());
        // This is reached when the detail menu is clicked with no island chosen through the two
        // list menus of this listener.
        if (islandOwnerUuid == null) {
            player.sendMessage(Lang.t("admin-error-cannot-get-island-info"));
            return;
        }
        
        // Going back from the detail menu opens the island list, not the main menu.
        if (displayName.contains(Lang.t("gui-admin-return-islands-name"))) {
            adminGUI.openIslandManagement(player);
            playerMenuState.put(player.getUniqueId(), "island_management");
            return;
        }
        
        if (displayName.contains(Lang.t("gui-admin-item-delete-name"))) {
            handleDeleteIsland(player, islandOwnerUuid);
        } else if (displayName.contains(Lang.t("gui-admin-item-reset-name"))) {
            handleResetLevel(player, islandOwnerUuid);
        } else if (displayName.contains(Lang.t("gui-admin-item-kick-name"))) {
            handleKickPlayer(player, islandOwnerUuid);
        }
    }

    /**
     * Nothing is deleted here. The island's details are printed, along with a confirm command
     * message that carries the owner UUID.
     */
    private void handleDeleteIsland(Player player, UUID islandOwnerUuid) {
        PlayerIslandData islandData = plugin.getDatabaseManager().getPlayerIsland(islandOwnerUuid);
        if (islandData == null) {
            player.sendMessage(Lang.t("admin-island-data-not-exist"));
            return;
        }
        
        player.sendMessage(Lang.t("admin-delete-confirm-title"));
        player.sendMessage(Lang.f("admin-delete-info-player", Map.of("player", islandData.getPlayerName())));
        player.sendMessage(Lang.f("admin-delete-info-type", Map.of("type", islandData.getIslandType())));
        player.sendMessage(Lang.f("admin-delete-info-level", Map.of("level", String.valueOf(islandData.getIslandLevel()))));
        player.sendMessage(Lang.f("admin-delete-confirm-command", Map.of("uuid", islandOwnerUuid.toString())));
    }

    private void handleResetLevel(Player player, UUID islandOwnerUuid) {
        PlayerIslandData islandData = plugin.getDatabaseManager().getPlayerIsland(islandOwnerUuid);
        if (islandData == null) {
            player.sendMessage(Lang.t("admin-island-data-not-exist"));
            return;
        }
        
        // The level is set to 0 and the negative of the current experience is added. For example,
        // experience 350 gives addExp(-350).
        PlayerIslandData resetData = islandData
                .setLevel(0)
                .addExp(-islandData.getIslandExp());
        
        // The reset data is saved before the messages are sent and before the detail menu is
        // reopened.
        plugin.getDatabaseManager().savePlayerIsland(resetData);
        player.sendMessage(Lang.f("admin-reset-success", Map.of("player", islandData.getPlayerName())));
        player.sendMessage(Lang.f("admin-reset-level-line", Map.of("from", String.valueOf(islandData.getIslandLevel()))));
        player.sendMessage(Lang.f("admin-reset-exp-line", Map.of("from", String.valueOf(islandData.getIslandExp()))));
        
        // Reopening the detail menu redraws it for the same owner after the save.
        adminGUI.openIslandDetail(player, islandOwnerUuid);
    }

    /**
     * Only the target player's name is reported; no kick is carried out.
     */
    private void handleKickPlayer(Player player, UUID islandOwnerUuid) {
        PlayerIslandData islandData = plugin.getDatabaseManager().getPlayerIsland(islandOwnerUuid);
        if (islandData == null) {
            player.sendMessage(Lang.t("admin-island-data-not-exist"));
            return;
        }
        
        player.sendMessage(Lang.t("admin-kick-wip"));
        player.sendMessage(Lang.f("admin-kick-target", Map.of("player", islandData.getPlayerName())));
    }

    private void showStatistics(Player player) {
        DatabaseManager db = plugin.getDatabaseManager();
        
        // Every stored island is loaded just to count them.
        int totalIslands = db.listAllPlayerIslands().size();
        
        player.sendMessage(Lang.t("admin-stats-title"));
        player.sendMessage(Lang.f("admin-stats-total-islands", Map.of("count", String.valueOf(totalIslands))));
        player.sendMessage(Lang.f("admin-stats-online-players", Map.of("count", String.valueOf(plugin.getServer().getOnlinePlayers().size()))));
        player.sendMessage(Lang.f("admin-stats-server-version", Map.of("version", plugin.getServer().getVersion())));
        player.sendMessage(Lang.f("admin-stats-plugin-version", Map.of("version", plugin.getDescription().getVersion())));
    }

    /**
     * A linear scan over all stored islands. The first exact, case-sensitive name match wins, and
     * null means no island has that player name.
     */
    private UUID getPlayerUUIDByName(String playerName) {
        for (PlayerIslandData island : plugin.getDatabaseManager().listAllPlayerIslands()) {
            if (island.getPlayerName().equals(playerName)) {
                return island.getPlayerUuid();
            }
        }
        return null;
    }
}
