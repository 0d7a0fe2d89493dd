// Part of the Bukkit API stand-in: a block event that can be cancelled.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public abstract class CancellableBlockEvent extends BlockEvent implements Cancellable {
    private boolean cancelled;

    protected CancellableBlockEvent(Block block) { super(block); }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
