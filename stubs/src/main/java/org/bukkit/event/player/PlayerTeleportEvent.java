// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerTeleportEvent).
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends PlayerMoveEvent {
    /**
     * Has fewer causes than Bukkit's enum, which also has ENDER_PEARL.
     */
    public enum TeleportCause { PLUGIN, COMMAND, NETHER_PORTAL, END_PORTAL, UNKNOWN }

    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) { super(player, from, to); this.cause = cause; }

    public TeleportCause getCause() { return cause; }
}
