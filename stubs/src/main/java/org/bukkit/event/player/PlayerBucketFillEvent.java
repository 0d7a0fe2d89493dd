// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerBucketFillEvent).
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class PlayerBucketFillEvent extends PlayerBucketEvent {
    public PlayerBucketFillEvent(Player player, Block block) { super(player, block); }
}
