package org.zalrano.ZalraNoIsland.listeners;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.SettingsConfig;
import org.zalrano.ZalraNoIsland.register.PluginRegister;
import org.zalrano.ZalraNoIsland.world.BorderManager;
import org.zalrano.ZalraNoIsland.world.PlayerWorldData;
import org.zalrano.ZalraNoIsland.world.WorldDataManager;
import org.zalrano.ZalraNoIsland.world.WorldManager;

/**
 * 世界边界监听器
 * 进服、传送、切换世界和重生时，按 settings.yml 的 world-border.* 为玩家显示岛屿边界：
 * 优先取目的地所在的岛屿，否则取玩家自己的岛屿；其他世界清除边界。
 */
public class WorldBorderListener implements Listener {
    private final ZalraNoIsland plugin;

    public WorldBorderListener(ZalraNoIsland plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        update(event.getPlayer(), event.getPlayer().getLocation());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        update(event.getPlayer(), event.getTo());
    }

    @EventHandler
    public void onChangedWorld(PlayerChangedWorldEvent event) {
        update(event.getPlayer(), event.getPlayer().getLocation());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        update(event.getPlayer(), event.getRespawnLocation());
    }

    private void update(Player player, Location at) {
        PluginRegister pr = plugin.getPluginRegister();
        BorderManager borderManager = pr.getBorderManager();
        PlayerWorldData data = null;
        if (isEnabledIn(pr, at.getWorld())) {
            WorldDataManager wdm = pr.getWorldDataManager();
            UUID owner = wdm.findIslandOwnerAt(at);
            data = wdm.getPlayerWorld(owner != null ? owner : player.getUniqueId());
        }
        if (data != null) {
            borderManager.applyForPlayer(player, data);
        } else {
            borderManager.clearForPlayer(player);
        }
    }

    private boolean isEnabledIn(PluginRegister pr, World world) {
        SettingsConfig settings = pr.getSettingsConfig();
        WorldManager wm = pr.getWorldManager();
        if (world == null || !settings.isWorldBorderEnabled()) return false;
        if (world.equals(wm.getIslandsWorld())) return settings.isWorldBorderInIslands();
        if (world.equals(wm.getIslandsNetherWorld())) return settings.isWorldBorderInNether();
        if (world.equals(wm.getIslandsEndWorld())) return settings.isWorldBorderInEnd();
        return false;
    }
}
