/*
 * Shows the island owner and every listed member as player heads in a 54-slot menu, and turns a
 * click on a head into that island's spirit follow target. open and handleClick each work out the
 * island owner again from the viewing player, so a member sees and edits the owner's island. A
 * clicked head is matched back to a player by its colour-stripped display name, looked up among
 * the owner and members. After a pick or a click on the back button, the main SpiritGUI opens
 * again.
 */
package org.zalrano.ZalraNoIsland.gui;

import java.util.ArrayList;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.database.DatabaseManager;
import org.zalrano.ZalraNoIsland.spirit.SpiritDataStore;

public class SpiritFollowSelectGUI {
    private final ZalraNoIsland plugin;
    private final SpiritDataStore store;

    /**
     * Marker type for this menu's inventories; handleClick checks for it to ignore other
     * inventories, and getInventory returns null because it is only used as a tag.
     */
    public static class Holder implements InventoryHolder {
        @Override public Inventory getInventory() { return null; }
    }

    public SpiritFollowSelectGUI(ZalraNoIsland plugin) {
        this.plugin = plugin;
        this.store = plugin.getPluginRegister().getOrCreateSpiritManager().getStore();
    }

    public void open(Player player) {
        UUID owner = resolveOwner(player);
        if (owner == null) {
            player.sendMessage(Lang.t("no-island"));
            return;
        }
        // Six rows of 9: heads go in slots 0 to 44 and the back button sits at 49 in the bottom
        // row.
        Inventory inv = Bukkit.createInventory(new Holder(), 54, Lang.t("gui-spirit-follow-title"));
        GuiUtils.fillBackground(inv, Material.GRAY_STAINED_GLASS_PANE);
        // 列出岛主与成员
        java.util.List<UUID> list = new java.util.ArrayList<>();
        // The owner goes first, so slot 0 always holds the owner's head.
        list.add(owner);
        // If the member lookup throws, the menu still opens with only the owner's head.
        try {
            DatabaseManager db = plugin.getPluginRegister().getWorldDataManager().getDatabaseManager();
            list.addAll(db.listIslandMemberUuids(owner));
        } catch (Throwable ignored) {}
        int slot = 0;
        for (UUID id : list) {
            org.bukkit.OfflinePlayer off = Bukkit.getOfflinePlayer(id);
            // A player with no known name is labelled with the UUID string; findUuidByName
            // compares player names, so clicking such a head finds no match and changes nothing.
            String name = off!=null && off.getName()!=null ? off.getName() : id.toString();
            // The "§f" colour prefix is removed again by ChatColor.stripColor in handleClick,
            // which leaves the bare name to match.
            inv.setItem(slot++, simpleItem(Material.PLAYER_HEAD, "§f"+name, java.util.List.of(Lang.t("gui-spirit-follow-click"))));
            // Caps the list at 45 heads so they never reach the bottom row; with an owner and 50
            // members, only the first 45 entries are shown.
            if (slot >= 45) break;
        }
        inv.setItem(49, simpleItem(Material.BARRIER, Lang.t("gui-back"), java.util.List.of(Lang.t("gui-back-lore"))));
        player.openInventory(inv);
    }

    public void handleClick(Player player, InventoryClickEvent e) {
        if (!(e.getInventory().getHolder() instanceof Holder)) return;
        // Cancelling every click on this menu keeps players from taking the heads or the panes.
        e.setCancelled(true);
        UUID owner = resolveOwner(player);
        if (owner == null) { player.sendMessage(Lang.t("no-island")); return; }
        int raw = e.getRawSlot();
        // The back button is checked before the range test; it returns to the main spirit menu
        // without changing anything.
        if (raw == 49) { new SpiritGUI(plugin).open(player); return; }
        // Raw slots from 54 up belong to the player's own inventory below the menu.
        if (raw < 0 || raw >= 54) return;
        ItemStack it = e.getCurrentItem();
        // Only items with a display name can map to a player; anything else is ignored.
        if (it == null || !it.hasItemMeta() || !it.getItemMeta().hasDisplayName()) return;
        String display = it.getItemMeta().getDisplayName();
        String name = ChatColor.stripColor(display);
        // 找到 UUID
        UUID chosen = findUuidByName(owner, name);
        if (chosen == null) return;
        // The target is keyed by the owner's UUID, so one target applies to the whole island,
        // whichever member picked it.
        store.setFollowTarget(owner, chosen);
        player.sendMessage(Lang.f("spirit-follow-set", Lang.map("name", name)));
        new SpiritGUI(plugin).open(player);
    }

    /**
     * Returns the player's own UUID if they own an island, otherwise the owner of the island they
     * belong to, and null if there is neither or the lookup throws.
     */
    private UUID resolveOwner(Player player) {
        try {
            DatabaseManager db = plugin.getPluginRegister().getWorldDataManager().getDatabaseManager();
            if (db.hasPlayerIsland(player.getUniqueId())) return player.getUniqueId();
            return db.getIslandOwnerUuidForMember(player.getUniqueId());
        } catch (Throwable t) { return null; }
    }

    /**
     * Checks the owner first, then each member in list order, comparing names without regard to
     * case; the first match wins, and an exception yields null.
     */
    private UUID findUuidByName(UUID owner, String name) {
        try {
            DatabaseManager db = plugin.getPluginRegister().getWorldDataManager().getDatabaseManager();
            // 检查岛主
            if (plugin.getServer().getOfflinePlayer(owner).getName()!=null && plugin.getServer().getOfflinePlayer(owner).getName().equalsIgnoreCase(name)) return owner;
            for (UUID m : db.listIslandMemberUuids(owner)) {
                org.bukkit.OfflinePlayer off = plugin.getServer().getOfflinePlayer(m);
                if (off!=null && off.getName()!=null && off.getName().equalsIgnoreCase(name)) return m;
            }
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Builds an item with a name and a copy of the lore; if the item has no meta, it is returned
     * plain.
     */
    private ItemStack simpleItem(Material mat, String name, java.util.List<String> lore) {
        ItemStack it = new ItemStack(mat);
        org.bukkit.inventory.meta.ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(new ArrayList<>(lore));
            it.setItemMeta(meta);
        }
        return it;
    }
}
