/*
 * Moves a player's live inventory to and from the player_inventories table through
 * DatabaseManager. Saving serialises the main contents, armour and off-hand item separately into
 * Base64 strings of Bukkit object streams, then upserts them under the player's UUID with a save
 * timestamp. Restoring reads those three columns back, decodes them, and writes them into the live
 * inventory only if every non-empty column decodes. Clearing works at two levels: deleting the
 * stored row, and emptying the inventory the player holds in game.
 */
package org.zalrano.ZalraNoIsland.database;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.log.LogManager;

/**
 * 背包数据容器管理器类
 * 负责玩家背包数据的保存、恢复和清空功能
 */
public class InventoryManager {
    
    /**
     * Supplies executeUpdate and executeQuery; every statement here goes through it with
     * positional parameters.
     */
    private final DatabaseManager databaseManager;
    
    public InventoryManager(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }
    
    /**
     * 保存玩家背包数据到数据库
     * @param player 玩家
     * @return 是否保存成功
     */
    public boolean savePlayerInventory(Player player) {
        // Only SQLException is caught here. A part that fails to serialize comes back as null, and
        // then nothing is written and the save returns false.
        try {
            PlayerInventory inventory = player.getInventory();
            UUID playerUuid = player.getUniqueId();
            
            // 序列化背包数据
            String inventoryData = serializeItemStacks(inventory.getContents());
            String armorData = serializeItemStacks(inventory.getArmorContents());
            // serializeItemStack maps a null item to an empty string, which restore later reads
            // back as an empty off-hand.
            String offhandData = serializeItemStack(inventory.getItemInOffHand());
            if (inventoryData == null || armorData == null || offhandData == null) return false;
            
            // 保存到数据库
            String sql = "INSERT OR REPLACE INTO player_inventories " +
                        "(player_uuid, inventory_data, armor_data, offhand_data, last_save_time) " +
                        "VALUES (?, ?, ?, ?, ?)";
            
            // INSERT OR REPLACE swaps out an existing row that conflicts on a unique column
            // instead of failing; the arguments follow the placeholder order and end with the save
            // time in epoch milliseconds.
            databaseManager.executeUpdate(sql,
                playerUuid.toString(),
                inventoryData,
                armorData,
                offhandData,
                System.currentTimeMillis()
            );
            
            LogManager.info(Lang.t("log-inventory-saved").replace("{player}", player.getName()));
            return true;
            
        } catch (SQLException e) {
            LogManager.error(Lang.t("log-inventory-save-failed").replace("{error}", e.getMessage()));
            return false;
        }
    }
    
    /**
     * 恢复玩家背包数据
     * @param player 玩家
     * @return 是否恢复成功
     */
    public boolean restorePlayerInventory(Player player) {
        try {
            UUID playerUuid = player.getUniqueId();
            
            // 从数据库获取背包数据
            String sql = "SELECT inventory_data, armor_data, offhand_data FROM player_inventories WHERE player_uuid = ?";
            
            // try-with-resources closes the ResultSet whether the method returns early or after
            // restoring.
            try (ResultSet rs = databaseManager.executeQuery(sql, playerUuid.toString())) {
                if (!rs.next()) {
                    return false; // 没有找到保存的背包数据
                }
                
                // 反序列化背包数据
                String inventoryData = rs.getString("inventory_data");
                String armorData = rs.getString("armor_data");
                String offhandData = rs.getString("offhand_data");
                
                ItemStack[] inventoryItems = deserializeItemStacks(inventoryData);
                ItemStack[] armorItems = deserializeItemStacks(armorData);
                ItemStack offhandItem = deserializeItemStack(offhandData);
                // A column that does not decode leaves the live inventory untouched.
                if (inventoryItems == null || armorItems == null || (offhandItem == null && offhandData != null && !offhandData.isEmpty())) return false;
                
                // 恢复背包
                PlayerInventory inventory = player.getInventory();
                // An empty stored off-hand decodes to null, which setItemInOffHand below then uses
                // to empty that slot.
                inventory.setContents(inventoryItems);
                inventory.setArmorContents(armorItems);
                inventory.setItemInOffHand(offhandItem);
                
                LogManager.info(Lang.t("log-inventory-restored").replace("{player}", player.getName()));
                return true;
            }
            
        } catch (SQLException e) {
            LogManager.error(Lang.t("log-inventory-restore-failed").replace("{error}", e.getMessage()));
            return false;
        }
    }
    
    /**
     * 清空玩家背包数据库中的数据
     * @param playerUuid 玩家UUID
     * @return 是否清空成功
     */
    public boolean clearPlayerInventory(UUID playerUuid) {
        try {
            String sql = "DELETE FROM player_inventories WHERE player_uuid = ?";
            databaseManager.executeUpdate(sql, playerUuid.toString());
            // Returns true even when no row matched, so the result does not tell whether stored
            // data existed.
            return true;
        } catch (SQLException e) {
            LogManager.error(Lang.t("log-inventory-clear-failed").replace("{error}", e.getMessage()));
            return false;
        }
    }
    
    /**
     * 序列化ItemStack数组为字符串
     */
    private String serializeItemStacks(ItemStack[] items) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BukkitObjectOutputStream oos = new BukkitObjectOutputStream(baos);
            // The whole array is written as one object, and null slots stay null, so slot
            // positions survive the round trip.
            oos.writeObject(items);
            // Closing flushes the object stream into baos before its bytes are read; reading the
            // bytes earlier could give truncated data.
            oos.close();
            return Base64.getEncoder().encodeToString(baos.toByteArray());
        } catch (Exception e) {
            LogManager.error(Lang.t("log-serialize-items-failed").replace("{error}", String.valueOf(e.getMessage())));
            return null;
        }
    }
    
    /**
     * 序列化单个ItemStack为字符串
     */
    private String serializeItemStack(ItemStack item) {
        try {
            // A null item is stored as an empty string, which is distinct from the null returned
            // on failure.
            if (item == null) return "";
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BukkitObjectOutputStream oos = new BukkitObjectOutputStream(baos);
            oos.writeObject(item);
            oos.close();
            return Base64.getEncoder().encodeToString(baos.toByteArray());
        } catch (Exception e) {
            LogManager.error(Lang.t("log-serialize-item-failed").replace("{error}", String.valueOf(e.getMessage())));
            return null;
        }
    }
    
    /**
     * 反序列化字符串为ItemStack数组
     */
    private ItemStack[] deserializeItemStacks(String data) {
        try {
            // Missing or empty data yields an empty array rather than null, so restore treats it
            // as successfully decoded.
            if (data == null || data.isEmpty()) return new ItemStack[0];
            byte[] bytes = Base64.getDecoder().decode(data);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            BukkitObjectInputStream ois = new BukkitObjectInputStream(bais);
            // The cast fails when the stored object is not an ItemStack array; that exception is
            // caught below and reported as null.
            ItemStack[] items = (ItemStack[]) ois.readObject();
            ois.close();
            return items;
        } catch (Exception e) {
            LogManager.error(Lang.t("log-deserialize-items-failed").replace("{error}", String.valueOf(e.getMessage())));
            return null;
        }
    }
    
    /**
     * 反序列化字符串为单个ItemStack
     */
    private ItemStack deserializeItemStack(String data) {
        try {
            // Returns null for empty data as well as on failure, so callers must check the input
            // to tell an empty slot from a decode error, as restorePlayerInventory does.
            if (data == null || data.isEmpty()) return null;
            byte[] bytes = Base64.getDecoder().decode(data);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            BukkitObjectInputStream ois = new BukkitObjectInputStream(bais);
            ItemStack item = (ItemStack) ois.readObject();
            ois.close();
            return item;
        } catch (Exception e) {
            LogManager.error(Lang.t("log-deserialize-item-failed").replace("{error}", String.valueOf(e.getMessage())));
            return null;
        }
    }
    
    /**
     * 清空玩家背包（在游戏中的背包）
     * @param player 玩家
     */
    public void clearPlayerInventoryInGame(Player player) {
        PlayerInventory inventory = player.getInventory();
        inventory.clear();
        // Four null entries, one per armour slot.
        inventory.setArmorContents(new ItemStack[4]);
        inventory.setItemInOffHand(null);
        
        LogManager.info(Lang.t("log-inventory-cleared-game").replace("{player}", player.getName()));
    }
}
