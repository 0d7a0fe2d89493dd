/*
 * Shows or hides an island's spirits according to whether its people are around. Joining, changing
 * world or teleporting resolves the island owner for the player, whether they own the island or
 * are a member, and asks the spirit manager to restore presence. Quitting schedules a check one
 * second later that hides all of the owner's spirits if neither the owner nor any member is
 * online.
 */
package org.zalrano.ZalraNoIsland.listeners;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.database.DatabaseManager;

/**
 * 岛屿灵存在性：加入/换世界/传送后确保在场；离开判定在线状态，空岛隐藏。
 */
public class SpiritPresenceListener implements Listener {
    private final ZalraNoIsland plugin;

    public SpiritPresenceListener(ZalraNoIsland plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        ensureFor(e.getPlayer());
    }

    @EventHandler
    public void onChangedWorld(PlayerChangedWorldEvent e) {
        ensureFor(e.getPlayer());
    }

    /**
     * A handler without ignoreCancelled also runs for cancelled teleports and for moves within one
     * world, so presence is re-checked on every teleport attempt.
     */
    @EventHandler
    public void onTeleport(PlayerTeleportEvent e) {
        ensureFor(e.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        scheduleCheckAndHide(e.getPlayer());
    }

    private void ensureFor(Player player) {
        DatabaseManager db = plugin.getPluginRegister().getWorldDataManager().getDatabaseManager();
        // Owning an island takes precedence; otherwise the island the player is a member of is
        // used, and players with neither are skipped.
        UUID owner = db.hasPlayerIsland(player.getUniqueId()) ? player.getUniqueId() : db.getIslandOwnerUuidForMember(player.getUniqueId());
        if (owner == null) return;
        // Brings back spirits hidden when the island emptied, then restarts their leash task.
        plugin.getPluginRegister().getOrCreateSpiritManager().ensurePresence(owner);
    plugin.getPluginRegister().getOrCreateSpiritManager().ensurePresenceNoSummon(owner);
    }

    private void scheduleCheckAndHide(Player player) {
        DatabaseManager db = plugin.getPluginRegister().getWorldDataManager().getDatabaseManager();
        UUID owner = db.hasPlayerIsland(player.getUniqueId()) ? player.getUniqueId() : db.getIslandOwnerUuidForMember(player.getUniqueId());
        if (owner == null) return;
        // 延迟少量tick，等待离线状态稳定
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            boolean anyOnline = isOwnerOrMemberOnline(owner);
            if (!anyOnline) {
                plugin.getPluginRegister().getOrCreateSpiritManager().hideAll(owner);
            }
        }, 20L);
    }

    private boolean isOwnerOrMemberOnline(UUID owner) {
        // Any failure here returns false, which leads the caller to hide the spirits.
        try {
            DatabaseManager db = plugin.getPluginRegister().getWorldDataManager().getDatabaseManager();
            Player ownerPlayer = plugin.getServer().getPlayer(owner);
            if (ownerPlayer != null && ownerPlayer.isOnline()) return true;
            for (UUID m : db.listIslandMemberUuids(owner)) {
                Player p = plugin.getServer().getPlayer(m);
                if (p != null && p.isOnline()) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }
}
