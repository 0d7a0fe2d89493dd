// Stand-in for the Bukkit API (org.bukkit.event.inventory.BrewEvent): a brewing stand finishes.
package org.bukkit.event.inventory;

import org.bukkit.block.Block;
import org.bukkit.event.block.CancellableBlockEvent;

public class BrewEvent extends CancellableBlockEvent {
    public BrewEvent(Block block) { super(block); }
}
