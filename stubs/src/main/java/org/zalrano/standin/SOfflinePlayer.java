// Part of the stand-in server: a player who has never joined.
package org.zalrano.standin;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public record SOfflinePlayer(UUID id, String name) implements OfflinePlayer {
    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return false; }
    @Override public boolean hasPlayedBefore() { return false; }
    @Override public boolean isOp() { return false; }
    @Override public Player getPlayer() { return null; }
}
