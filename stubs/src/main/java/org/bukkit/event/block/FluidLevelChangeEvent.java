// Stand-in for the Bukkit API (org.bukkit.event.block.FluidLevelChangeEvent).
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class FluidLevelChangeEvent extends CancellableBlockEvent {
    public FluidLevelChangeEvent(Block block) { super(block); }
}
