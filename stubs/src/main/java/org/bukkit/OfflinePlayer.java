// Stand-in for the Bukkit API (org.bukkit.OfflinePlayer): only the members the plug-in calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    boolean hasPlayedBefore();
    boolean isOp();
    Player getPlayer();
}
