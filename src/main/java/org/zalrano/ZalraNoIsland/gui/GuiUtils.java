/*
 * Builds one blank-named pane and copies it into every empty or air slot of an inventory, leaving
 * slots that already hold an item untouched.
 */
package org.zalrano.ZalraNoIsland.gui;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * GUI 公共工具
 */
public final class GuiUtils {
    private GuiUtils() {}

    /**
     * 用无名称的玻璃板填充界面的空格子，已放置的按钮保持不变。
     */
    public static void fillBackground(Inventory inv, Material material) {
        ItemStack pane = new ItemStack(material);
        ItemMeta meta = pane.getItemMeta();
        if (meta != null) {
            // A single space gives the pane a blank tooltip name instead of its material name.
            meta.setDisplayName(" ");
            pane.setItemMeta(meta);
        }
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack cur = inv.getItem(i);
            // Each slot gets its own clone, so a later change to one pane does not affect the
            // others.
            if (cur == null || cur.getType().isAir()) inv.setItem(i, pane.clone());
        }
    }
}
