// Stand-in for the Bukkit API (org.bukkit.event.block.BlockBurnEvent).
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockBurnEvent extends CancellableBlockEvent {
    public BlockBurnEvent(Block block) { super(block); }
}
