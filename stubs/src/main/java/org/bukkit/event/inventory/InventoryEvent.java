// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryEvent).
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Bukkit's InventoryEvent is not Cancellable, but this one is, so even the close event gets a
 * flag.
 */
public abstract class InventoryEvent extends Event implements Cancellable {
    protected final InventoryView view;
    private boolean cancelled;

    protected InventoryEvent(InventoryView view) { this.view = view; }

    public Inventory getInventory() { return view.getTopInventory(); }
    public InventoryView getView() { return view; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
