// Stand-in for the Bukkit API (org.bukkit.entity.HumanEntity).
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, org.bukkit.inventory.InventoryHolder {
    PlayerInventory getInventory();
    InventoryView openInventory(Inventory inventory);
    InventoryView getOpenInventory();
    void closeInventory();
    GameMode getGameMode();
    void setGameMode(GameMode mode);
    /**
     * Bukkit inherits these from Permissible; this stub does not.
     */
    boolean isOp();
    boolean hasPermission(String permission);
}
