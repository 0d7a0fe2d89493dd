// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerEvent).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Bukkit's PlayerEvent is not Cancellable, but this one is, so join and quit events get a flag.
 */
public abstract class PlayerEvent extends Event implements Cancellable {
    protected final Player player;
    private boolean cancelled;

    protected PlayerEvent(Player player) { this(player, false); }

    protected PlayerEvent(Player player, boolean async) { super(async); this.player = player; }

    public final Player getPlayer() { return player; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
