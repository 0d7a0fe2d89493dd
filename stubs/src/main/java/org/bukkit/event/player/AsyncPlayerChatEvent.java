// Stand-in for the Bukkit API (org.bukkit.event.player.AsyncPlayerChatEvent).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * No format or recipients, unlike Bukkit's event.
 */
public class AsyncPlayerChatEvent extends PlayerEvent {
    private String message;

    public AsyncPlayerChatEvent(boolean async, Player player, String message) { super(player, async); this.message = message; }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
