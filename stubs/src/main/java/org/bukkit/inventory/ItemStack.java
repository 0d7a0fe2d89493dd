// Stand-in for the Bukkit API (org.bukkit.inventory.ItemStack): a material, an amount and its meta.
package org.bukkit.inventory;

import java.io.Serializable;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable, Serializable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    /**
     * Guesses from the material name, so ENDER_PEARL and SNOWBALL get 64 here, while Bukkit
     * reports 16.
     */
    public int getMaxStackSize() { return type.isItem() && type.name().matches(".*(SWORD|PICKAXE|AXE|SHOVEL|HELMET|CHESTPLATE|LEGGINGS|BOOTS|BUCKET|BOW|SHIELD|ROD|POTION|BOOK_|TOTEM_OF_UNDYING)") ? 1 : 64; }

    public boolean hasItemMeta() { return meta != null; }

    public ItemMeta getItemMeta() {
        if (meta != null) return meta.clone();
        return type == null || type.isAir() ? null : Bukkit.getServer().getItemFactory().getItemMeta(type);
    }

    /**
     * Always keeps the meta and returns true, while Bukkit returns false for meta the material
     * cannot hold.
     */
    public boolean setItemMeta(ItemMeta meta) { this.meta = meta == null ? null : meta.clone(); return true; }

    public boolean isSimilar(ItemStack o) {
        return o != null && o.type == type && Objects.equals(o.meta, meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            if (meta != null) c.meta = meta.clone();
            return c;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    @Override
    public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }

    @Override
    public int hashCode() { return Objects.hash(type, amount, meta); }

    @Override
    public String toString() { return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}"; }
}
