// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerMoveEvent).
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Unlike Bukkit's move event, this stub cannot be cancelled.
 */
public class PlayerMoveEvent extends PlayerEvent {
    private Location from, to;

    public PlayerMoveEvent(Player player, Location from, Location to) { super(player); this.from = from; this.to = to; }

    public Location getFrom() { return from; }
    public void setFrom(Location from) { this.from = from; }
    public Location getTo() { return to; }
    public void setTo(Location to) { this.to = to; }
}
