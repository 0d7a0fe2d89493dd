// Stand-in for the Bukkit API (org.bukkit.event.block.BlockFormEvent): a block forms, such as cobblestone where lava meets water.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

public class BlockFormEvent extends CancellableBlockEvent {
    private final BlockState newState;

    public BlockFormEvent(Block block, BlockState newState) { super(block); this.newState = newState; }

    public BlockState getNewState() { return newState; }
}
