/*
 * On every respawn, sets the respawn point to the island location of the island the player owns or
 * belongs to. The owner UUID, the stored world data and the loaded Bukkit world are looked up in
 * sequence; if any of them is missing, the default respawn location is left in place.
 */
package org.zalrano.ZalraNoIsland.listeners;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.world.PlayerWorldData;
import org.zalrano.ZalraNoIsland.world.WorldDataManager;

/**
 * 岛屿重生监听器
 * 当玩家死亡重生时，将重生点设为其所属岛屿
 */
public class IslandRespawnListener implements Listener {
    private final ZalraNoIsland plugin;

    public IslandRespawnListener(ZalraNoIsland plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // 寻找玩家所属的岛屿世界（支持成员）
        WorldDataManager wdm = plugin.getPluginRegister().getWorldDataManager();
        UUID playerId = player.getUniqueId();
        // Owners use their own UUID, and members use their island owner's UUID.
        UUID ownerUuid = plugin.getDatabaseManager().hasPlayerIsland(playerId) ? playerId : plugin.getDatabaseManager().getIslandOwnerUuidForMember(playerId);
        if (ownerUuid == null) return;
        PlayerWorldData data = wdm.getPlayerWorld(ownerUuid);
        if (data == null) return;

        // Bukkit.getWorld returns null for a world that is not loaded.
        World world = Bukkit.getWorld(data.getWorldName());
        if (world == null) return;

        int x = data.getIslandX();
        // Example: a stored Y of 40 respawns at 64, and a stored Y of 100 stays 100.
        int y = Math.max(64, data.getIslandY());
        int z = data.getIslandZ();

        // The 0.5 offsets place the player at the centre of the block column.
        Location loc = new Location(world, x + 0.5, y, z + 0.5);
        event.setRespawnLocation(loc);
    }
}
