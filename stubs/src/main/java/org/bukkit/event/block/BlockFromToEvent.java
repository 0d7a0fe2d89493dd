// Stand-in for the Bukkit API (org.bukkit.event.block.BlockFromToEvent): a fluid flows from one block to another.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockFromToEvent extends CancellableBlockEvent {
    private final Block to;

    public BlockFromToEvent(Block block, Block to) { super(block); this.to = to; }

    public Block getToBlock() { return to; }
}
