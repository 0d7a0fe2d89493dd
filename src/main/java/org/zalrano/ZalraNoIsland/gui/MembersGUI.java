/*
 * Builds a 54-slot chest menu listing the members of the island that the player owns or belongs
 * to. Each member gets a player head with a role tag, and a back barrier sits in the final slot.
 * The island owner's UUID is resolved first and kept on the Holder with the inventory. Each head
 * stores its member's UUID as its localized name.
 */
package org.zalrano.ZalraNoIsland.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.database.DatabaseManager;

public class MembersGUI {

    private final ZalraNoIsland plugin;

    /**
     * Tags the inventory as this menu and keeps the island owner's UUID with it; setInventory has
     * to follow createInventory, because getInventory returns null until then.
     */
    public static class Holder implements InventoryHolder {
        public final UUID ownerUuid;
        private Inventory inventory;

        public Holder(UUID ownerUuid) {
            this.ownerUuid = ownerUuid;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }

        public void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }
    }

    public MembersGUI(ZalraNoIsland plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        DatabaseManager db = plugin.getDatabaseManager();
        UUID playerId = player.getUniqueId();
        // A player who owns an island sees that island; otherwise the island they are a member of
        // is looked up, and null means neither.
        UUID ownerUuid = db.hasPlayerIsland(playerId) ? playerId : db.getIslandOwnerUuidForMember(playerId);
        if (ownerUuid == null) {
            player.sendMessage(Lang.t("not-in-any-island"));
            return;
        }
        Holder holder = new Holder(ownerUuid);
        Inventory inv = Bukkit.createInventory(holder, 54, Lang.t("gui-members-title"));
        holder.setInventory(inv);
        // The background is filled first so that the heads and the back button overwrite those
        // panes.
        fillDecorations(inv);

        List<UUID> members = db.listIslandMemberUuids(ownerUuid);
        int slot = 0;
        for (UUID m : members) {
            if (m.equals(ownerUuid)) continue; // 不显示岛主
            inv.setItem(slot++, memberHead(ownerUuid, m));
            // Stops one slot short of the end so that slot 53 stays free for the back button: with
            // 54 slots, at most 53 heads fit, in slots 0 to 52.
            if (slot >= inv.getSize() - 1) break;
        }
        // Back button at last slot
        inv.setItem(inv.getSize() - 1, backItem());
        player.openInventory(inv);
    }

    private ItemStack memberHead(UUID ownerUuid, UUID uuid) {
        ItemStack it = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta sm = (SkullMeta) it.getItemMeta();
        OfflinePlayer op = org.bukkit.Bukkit.getOfflinePlayer(uuid);
        // 设置头颅主人，以便渲染皮肤
        if (op != null) {
            sm.setOwningPlayer(op);
        }
        // Falls back to the UUID string when no name is known for this player.
        String name = op != null && op.getName() != null ? op.getName() : uuid.toString();
        // 显示身份
        String role = plugin.getDatabaseManager().getMemberRole(ownerUuid, uuid);
        // A null or empty role from the database is shown as member.
        String roleTag = (role != null && !role.isEmpty()) ? role : "member";
        sm.setDisplayName(Lang.f("gui-member-name", Map.of("name", name)) + " §7[" + roleTag + "]");
        List<String> lore = new ArrayList<>();
        lore.add(Lang.t("gui-members-kick-lore"));
        sm.setLore(lore);
        // The member's UUID is stored as the item's localized name, a hidden key telling which
        // member this head stands for.
        sm.setLocalizedName(uuid.toString());
        it.setItemMeta(sm);
        return it;
    }

    private ItemStack backItem() {
        ItemStack it = new ItemStack(Material.BARRIER);
        ItemMeta im = it.getItemMeta();
        im.setDisplayName(Lang.t("gui-back"));
        List<String> lore = new ArrayList<>();
        lore.add(Lang.t("gui-back-lore"));
        im.setLore(lore);
        try {
            // The key back marks this barrier as the back button; if setting it throws, the error
            // is swallowed and the item is still placed.
            im.setLocalizedName("back");
        } catch (Throwable ignored) {}
        it.setItemMeta(im);
        return it;
    }

    private void fillDecorations(Inventory inv) {
        GuiUtils.fillBackground(inv, Material.GRAY_STAINED_GLASS_PANE);
    }
}
