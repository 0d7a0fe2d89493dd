// Part of the stand-in server: inventories, the player's own inventory, and the open screen (view).
package org.zalrano.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Holds items in a plain array, with Bukkit's stacking, removal and content rules, plus a player
 * inventory of 41 slots and a screen that pairs a top inventory with the player's own.
 */
public class SInventory implements Inventory {
    private final InventoryHolder holder;
    final String title;
    final ItemStack[] items;
    final List<HumanEntity> viewers = new ArrayList<>();

    SInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder; this.items = new ItemStack[size]; this.title = title == null ? "Chest" : title;
    }

    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int i) { return items[i]; }
    @Override public void setItem(int i, ItemStack item) { items[i] = item == null || item.getType().isAir() ? null : item.clone(); }

    /** Slots that addItem fills, in order. */
    int storageSize() { return items.length; }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < add.length; n++) {
            ItemStack it = add[n];
            // A null item is skipped here, unlike Bukkit, which rejects a null element with
            // IllegalArgumentException.
            if (it == null) continue;
            int amount = it.getAmount();
            for (int i = 0; i < storageSize() && amount > 0; i++) {
                if (items[i] != null && items[i].isSimilar(it)) {
                    int move = Math.min(amount, items[i].getMaxStackSize() - items[i].getAmount());
                    if (move > 0) { items[i].setAmount(items[i].getAmount() + move); amount -= move; }
                }
            }
            for (int i = 0; i < storageSize() && amount > 0; i++) {
                if (items[i] == null) {
                    ItemStack c = it.clone();
                    c.setAmount(Math.min(amount, it.getMaxStackSize()));
                    items[i] = c;
                    amount -= c.getAmount();
                }
            }
            if (amount > 0) { ItemStack c = it.clone(); c.setAmount(amount); left.put(n, c); }
        }
        return left;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... remove) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < remove.length; n++) {
            ItemStack it = remove[n];
            // As in addItem, a null item is skipped here, where Bukkit throws.
            if (it == null) continue;
            int amount = it.getAmount();
            for (int i = 0; i < items.length && amount > 0; i++) {
                if (items[i] != null && items[i].isSimilar(it)) {
                    int take = Math.min(amount, items[i].getAmount());
                    amount -= take;
                    if (take == items[i].getAmount()) items[i] = null; else items[i].setAmount(items[i].getAmount() - take);
                }
            }
            if (amount > 0) { ItemStack c = it.clone(); c.setAmount(amount); left.put(n, c); }
        }
        return left;
    }

    /**
     * The stacks returned here are copies, so changing one leaves the inventory as it is, unlike
     * Bukkit, whose returned stacks are live views of the slots.
     */
    @Override public ItemStack[] getContents() { return Arrays.stream(items).map(i -> i == null ? null : i.clone()).toArray(ItemStack[]::new); }

    @Override
    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) throw new IllegalArgumentException("Invalid inventory size; expected " + items.length + " or less");
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    @Override public boolean contains(Material m) { return contains(m, 1); }

    @Override
    public boolean contains(Material m, int amount) {
        int have = 0;
        for (ItemStack i : items) if (i != null && i.getType() == m) have += i.getAmount();
        return have >= amount;
    }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) if (items[i] == null) return i;
        return -1;
    }

    @Override public boolean isEmpty() { return Arrays.stream(items).allMatch(i -> i == null); }
    @Override public void clear() { Arrays.fill(items, null); }
    @Override public void clear(int i) { items[i] = null; }
    @Override public List<HumanEntity> getViewers() { return List.copyOf(viewers); }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public Iterator<ItemStack> iterator() { return Arrays.asList(getContents()).iterator(); }

    /** A player's inventory: 36 storage slots (0-8 the hotbar), then boots, leggings, chestplate, helmet, off hand. */
    static class SPlayerInventory extends SInventory implements PlayerInventory {
        private int held;

        SPlayerInventory(SPlayer owner) { super(owner, 41, "Inventory"); }

        @Override int storageSize() { return 36; }
        @Override public ItemStack[] getArmorContents() { return Arrays.copyOfRange(getContents(), 36, 40); }
        @Override public void setArmorContents(ItemStack[] a) { for (int i = 0; i < 4; i++) setItem(36 + i, a != null && i < a.length ? a[i] : null); }
        @Override public ItemStack[] getExtraContents() { return new ItemStack[] {getItem(40)}; }
        @Override public void setExtraContents(ItemStack[] e) { setItem(40, e != null && e.length > 0 ? e[0] : null); }
        @Override public ItemStack getItemInMainHand() { ItemStack i = getItem(held); return i == null ? new ItemStack(Material.AIR) : i; }
        @Override public void setItemInMainHand(ItemStack item) { setItem(held, item); }
        @Override public ItemStack getItemInOffHand() { ItemStack i = getItem(40); return i == null ? new ItemStack(Material.AIR) : i; }
        @Override public void setItemInOffHand(ItemStack item) { setItem(40, item); }
        @Override public void setHelmet(ItemStack item) { setItem(39, item); }
        @Override public void setChestplate(ItemStack item) { setItem(38, item); }
        @Override public void setLeggings(ItemStack item) { setItem(37, item); }
        @Override public void setBoots(ItemStack item) { setItem(36, item); }
    }

    /** The screen a player has open: the top inventory, and the player's own 36 slots below it. */
    static class SView implements InventoryView {
        private final SPlayer player;
        private final Inventory top;

        SView(SPlayer player, Inventory top) { this.player = player; this.top = top; }

        @Override public Inventory getTopInventory() { return top; }
        @Override public Inventory getBottomInventory() { return player.getInventory(); }
        @Override public HumanEntity getPlayer() { return player; }
        @Override public String getTitle() { return top instanceof SInventory s ? s.title : ""; }
        /**
         * A negative raw slot gives the top inventory here, whereas Bukkit gives null for the
         * outside slot.
         */
        @Override public Inventory getInventory(int raw) { return raw < top.getSize() ? top : player.getInventory(); }
    }
}
