// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerBucketEvent).
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public abstract class PlayerBucketEvent extends PlayerEvent {
    private final Block block;

    protected PlayerBucketEvent(Player player, Block block) { super(player); this.block = block; }

    public Block getBlock() { return block; }
    /**
     * Same as getBlock; Bukkit's two differ.
     */
    public Block getBlockClicked() { return block; }
}
