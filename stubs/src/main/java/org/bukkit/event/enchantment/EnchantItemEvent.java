// Stand-in for the Bukkit API (org.bukkit.event.enchantment.EnchantItemEvent).
package org.bukkit.event.enchantment;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class EnchantItemEvent extends Event implements Cancellable {
    private final Player enchanter;
    private final ItemStack item;
    /**
     * Cost is fixed here; Bukkit also offers setExpLevelCost.
     */
    private final int cost;
    private boolean cancelled;

    public EnchantItemEvent(Player enchanter, ItemStack item, int cost) { this.enchanter = enchanter; this.item = item; this.cost = cost; }

    public Player getEnchanter() { return enchanter; }
    public ItemStack getItem() { return item; }
    public int getExpLevelCost() { return cost; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
