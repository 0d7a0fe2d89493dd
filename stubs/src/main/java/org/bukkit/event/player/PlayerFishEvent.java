// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerFishEvent).
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Unlike Bukkit's PlayerFishEvent, this stub is not cancellable.
 */
public class PlayerFishEvent extends PlayerEvent {
    public enum State { FISHING, CAUGHT_FISH, CAUGHT_ENTITY, FAILED_ATTEMPT, REEL_IN }

    private final Entity caught;
    private final State state;

    public PlayerFishEvent(Player player, Entity caught, State state) { super(player); this.caught = caught; this.state = state; }

    public Entity getCaught() { return caught; }
    public State getState() { return state; }
}
