// Stand-in for the Bukkit API (org.bukkit.event.block.BlockIgniteEvent).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class BlockIgniteEvent extends CancellableBlockEvent {
    /**
     * Bukkit also has causes such as LIGHTNING and FIREBALL.
     */
    public enum IgniteCause { SPREAD, LAVA, FLINT_AND_STEEL, EXPLOSION }

    private final IgniteCause cause;
    private final Player player;

    public BlockIgniteEvent(Block block, IgniteCause cause, Player player) { super(block); this.cause = cause; this.player = player; }

    public IgniteCause getCause() { return cause; }
    public Player getPlayer() { return player; }
}
