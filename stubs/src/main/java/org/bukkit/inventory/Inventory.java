// Stand-in for the Bukkit API (org.bukkit.inventory.Inventory): only the members the plug-in calls; the stand-in server implements it.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

public interface Inventory extends Iterable<ItemStack> {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);
    ItemStack[] getContents();
    void setContents(ItemStack[] items);
    boolean contains(Material material);
    boolean contains(Material material, int amount);
    int firstEmpty();
    boolean isEmpty();
    void clear();
    void clear(int index);
    List<HumanEntity> getViewers();
    InventoryHolder getHolder();
}
