// Stand-in for the Bukkit API (org.bukkit.event.block.BlockPlaceEvent).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends CancellableBlockEvent {
    private final Player player;
    private final ItemStack item;

    public BlockPlaceEvent(Block placed, ItemStack item, Player player) { super(placed); this.item = item; this.player = player; }
    /**
     * Ignores replaced, against and canBuild, which Bukkit stores and returns from its getters.
     */
    public BlockPlaceEvent(Block placed, BlockState replaced, Block against, ItemStack item, Player player, boolean canBuild) { this(placed, item, player); }

    public Player getPlayer() { return player; }
    public Block getBlockPlaced() { return block; }
    public ItemStack getItemInHand() { return item; }
}
