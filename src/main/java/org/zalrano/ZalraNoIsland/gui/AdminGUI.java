/*
 * Builds the admin chest menus. Each call creates a fresh inventory with its own Holder: a 27-slot
 * main menu, island and player lists built from the database's full island list, and a detail menu
 * for one island owner. Island and player icons get their lore from language keys with
 * placeholders. Timestamps in that lore are shown as coarse "time ago" text by formatTime. This
 * class only builds and opens the menus; it does not handle clicks.
 */
package org.zalrano.ZalraNoIsland.gui;

import java.util.ArrayList;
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
import org.zalrano.ZalraNoIsland.database.PlayerIslandData;

public class AdminGUI {
    private final ZalraNoIsland plugin;

    /**
     * Inventory holder used as a type marker for these menus; getInventory returns null until
     * setInventory is called, which each open method does right after Bukkit.createInventory,
     * because the holder has to exist before the inventory that points to it.
     */
    public static class Holder implements InventoryHolder {
        private Inventory inventory;

        @Override
        public Inventory getInventory() { return inventory; }
        public void setInventory(Inventory inventory) { this.inventory = inventory; }
    }

    public AdminGUI(ZalraNoIsland plugin) {
        this.plugin = plugin;
    }

    public void openMainMenu(Player player) {
        Holder holder = new Holder();
        // Three rows of 9: the four menu items sit in slots 10, 12, 14 and 16 of the middle row,
        // and the close item sits in slot 22, the centre of the bottom row.
        Inventory inv = Bukkit.createInventory(holder, 27, Lang.t("gui-admin-title"));
        holder.setInventory(inv);

        // The background is filled first, so the setItem calls below replace whatever the fill put
        // in those slots.
        GuiUtils.fillBackground(inv, Material.GRAY_STAINED_GLASS_PANE);

        inv.setItem(10, createItem(Material.GRASS_BLOCK, Lang.t("gui-admin-item-islands-name"),
            Lang.t("gui-admin-item-islands-desc1"),
            Lang.t("gui-admin-item-islands-desc2")));

        inv.setItem(12, createItem(Material.PLAYER_HEAD, Lang.t("gui-admin-item-players-name"),
            Lang.t("gui-admin-item-players-desc1"),
            Lang.t("gui-admin-item-players-desc2")));

        inv.setItem(14, createItem(Material.REDSTONE, Lang.t("gui-admin-item-settings-name"),
            Lang.t("gui-admin-item-settings-desc1"),
            Lang.t("gui-admin-item-settings-desc2")));

        inv.setItem(16, createItem(Material.BOOK, Lang.t("gui-admin-item-stats-name"),
            Lang.t("gui-admin-item-stats-desc1"),
            Lang.t("gui-admin-item-stats-desc2")));

        inv.setItem(22, createItem(Material.BARRIER, Lang.t("gui-admin-close-name"),
            Lang.t("gui-admin-close-lore")));

        player.openInventory(inv);
    }

    public void openIslandManagement(Player player) {
        List<PlayerIslandData> islands = plugin.getDatabaseManager().listAllPlayerIslands();

        // Rounds the island count up to whole rows of 9 and clamps the result to 27..54: 10
        // islands give 18, raised to 27; 30 give (29/9+1)*9 = 36; 100 give 108, capped at 54; 0
        // give (-1/9+1)*9 = 9, raised to 27.
        int size = Math.max(27, Math.min(54, ((islands.size() - 1) / 9 + 1) * 9));
        Holder holder = new Holder();
        Inventory inv = Bukkit.createInventory(holder, size, Lang.t("gui-admin-islands-title"));
        holder.setInventory(inv);

        GuiUtils.fillBackground(inv, Material.GRAY_STAINED_GLASS_PANE);

        // The bottom row (slots size-9 and up) is kept for navigation, so at most size-9 icons are
        // placed, 45 at 54 slots; for example 20 islands get 27 slots, so only the first 18
        // appear.
        for (int i = 0; i < islands.size() && i < size - 9; i++) {
            PlayerIslandData island = islands.get(i);
            inv.setItem(i, createIslandItem(island));
        }

        // size-5 is the centre of the bottom row: slot 22 in a 27-slot menu, slot 49 in a 54-slot
        // menu.
        inv.setItem(size - 5, createItem(Material.ARROW, Lang.t("gui-admin-return-main-name"),
            Lang.t("gui-admin-return-main-lore")));

        player.openInventory(inv);
    }

    public void openPlayerManagement(Player player) {
        List<PlayerIslandData> islands = plugin.getDatabaseManager().listAllPlayerIslands();

        // Uses the same sizing and bottom-row cap as the island list; only the icon builder
        // differs.
        int size = Math.max(27, Math.min(54, ((islands.size() - 1) / 9 + 1) * 9));
        Holder holder = new Holder();
        Inventory inv = Bukkit.createInventory(holder, size, Lang.t("gui-admin-players-title"));
        holder.setInventory(inv);

        GuiUtils.fillBackground(inv, Material.GRAY_STAINED_GLASS_PANE);

        for (int i = 0; i < islands.size() && i < size - 9; i++) {
            PlayerIslandData island = islands.get(i);
            inv.setItem(i, createPlayerItem(island));
        }

        inv.setItem(size - 5, createItem(Material.ARROW, Lang.t("gui-admin-return-main-name"),
            Lang.t("gui-admin-return-main-lore")));

        player.openInventory(inv);
    }

    public void openIslandDetail(Player player, UUID islandOwnerUuid) {
        PlayerIslandData islandData = plugin.getDatabaseManager().getPlayerIsland(islandOwnerUuid);
        // If the owner has no stored island, the admin gets a message and no menu is opened.
        if (islandData == null) {
            player.sendMessage(Lang.t("admin-island-data-not-exist"));
            return;
        }

        Holder holder = new Holder();
        Inventory inv = Bukkit.createInventory(holder, 27, Lang.f("gui-admin-detail-title", Map.of("player", islandData.getPlayerName())));
        holder.setInventory(inv);

        GuiUtils.fillBackground(inv, Material.GRAY_STAINED_GLASS_PANE);

        // Summary icon with the owner's name, island type, level, exp and creation age, one lore
        // line each.
        inv.setItem(10, createItem(Material.GRASS_BLOCK, Lang.t("gui-admin-item-island-info-name"),
            Lang.f("gui-admin-item-island-info-player", Map.of("player", islandData.getPlayerName())),
            Lang.f("gui-admin-item-island-info-type", Map.of("type", islandData.getIslandType())),
            Lang.f("gui-admin-item-island-info-level", Map.of("level", String.valueOf(islandData.getIslandLevel()))),
            Lang.f("gui-admin-item-island-info-exp", Map.of("exp", String.valueOf(islandData.getIslandExp()))),
            Lang.f("gui-admin-item-island-info-created", Map.of("time", formatTime(islandData.getCreatedTime())))
        ));

        inv.setItem(12, createItem(Material.TNT, Lang.t("gui-admin-item-delete-name"),
            Lang.t("gui-admin-item-delete-desc1"),
            Lang.t("gui-admin-item-delete-warn"),
            Lang.t("gui-admin-item-delete-action")));

        inv.setItem(14, createItem(Material.EXPERIENCE_BOTTLE, Lang.t("gui-admin-item-reset-name"),
            Lang.t("gui-admin-item-reset-desc1"),
            Lang.t("gui-admin-item-reset-action")));

        inv.setItem(16, createItem(Material.BARRIER, Lang.t("gui-admin-item-kick-name"),
            Lang.t("gui-admin-item-kick-desc1"),
            Lang.t("gui-admin-item-kick-action")));

        inv.setItem(22, createItem(Material.ARROW, Lang.t("gui-admin-return-islands-name"),
            Lang.t("gui-admin-return-islands-lore")));

        player.openInventory(inv);
    }

    /**
     * The lore runs type, level, exp and creation age, then an empty line as a spacer before the
     * view-detail hint.
     */
    private ItemStack createIslandItem(PlayerIslandData island) {
        Material material = Material.GRASS_BLOCK;
        String name = Lang.f("gui-admin-item-island-name", Map.of("player", island.getPlayerName()));
        List<String> lore = new ArrayList<>();
        lore.add(Lang.f("gui-admin-item-island-lore-type", Map.of("type", island.getIslandType())));
        lore.add(Lang.f("gui-admin-item-island-lore-level", Map.of("level", String.valueOf(island.getIslandLevel()))));
        lore.add(Lang.f("gui-admin-item-island-lore-exp", Map.of("exp", String.valueOf(island.getIslandExp()))));
        lore.add(Lang.f("gui-admin-item-island-lore-created", Map.of("time", formatTime(island.getCreatedTime()))));
        lore.add("");
        lore.add(Lang.t("gui-admin-item-view-detail"));

        return createItem(material, name, lore.toArray(new String[0]));
    }

    private ItemStack createPlayerItem(PlayerIslandData island) {
        Material material = Material.PLAYER_HEAD;
        // The name is the player name with the §6 colour code in front, not a language key.
        String name = "§6" + island.getPlayerName();
        List<String> lore = new ArrayList<>();
        lore.add(Lang.f("gui-admin-player-item-lore-type", Map.of("type", island.getIslandType())));
        lore.add(Lang.f("gui-admin-player-item-lore-level", Map.of("level", String.valueOf(island.getIslandLevel()))));
        // Shows time since the last visit rather than since creation.
        lore.add(Lang.f("gui-admin-player-item-lore-lastvisit", Map.of("time", formatTime(island.getLastVisitTime()))));
        lore.add("");
        lore.add(Lang.t("gui-admin-player-item-manage"));

        return createItem(material, name, lore.toArray(new String[0]));
    }

    /**
     * Copies the varargs lore into a list; when no lore lines are given, setLore is never called.
     */
    private ItemStack createItem(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        if (lore.length > 0) {
            List<String> loreList = new ArrayList<>();
            for (String line : lore) {
                loreList.add(line);
            }
            meta.setLore(loreList);
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * diff is in milliseconds and is compared against 1 minute (60000), 1 hour (3600000) and 1 day
     * (86400000). Integer division truncates, so 5,400,000 ms (90 minutes) shows as 1 plus the
     * hours suffix. A timestamp in the future gives a negative diff, which falls into the "just
     * now" branch.
     */
    private String formatTime(long timestamp) {
        long currentTime = System.currentTimeMillis();
        long diff = currentTime - timestamp;

        if (diff < 60000) { return Lang.t("log-time-ago-just"); }
        else if (diff < 3600000) { return (diff / 60000) + Lang.t("log-time-ago-minutes"); }
        else if (diff < 86400000) { return (diff / 3600000) + Lang.t("log-time-ago-hours"); }
        else { return (diff / 86400000) + Lang.t("log-time-ago-days"); }
    }
}
