package org.zalrano.ZalraNoIsland.listeners;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.SettingsConfig;
import org.zalrano.ZalraNoIsland.talent.TalentService;
import org.zalrano.ZalraNoIsland.world.PlayerWorldData;
import org.zalrano.ZalraNoIsland.world.WorldManager;

/**
 * 虚空拉回监听器
 * 玩家在岛屿世界掉入虚空（虚空伤害或移动到世界最低高度以下）时，拉回其岛屿出生点：
 * 在 void-pull.search-radius 范围内找地面，再抬高 void-pull.upward-offset 格。
 * 没有岛屿则回到默认世界出生点。有虚空救星天赋且当日次数未用完时，获得几秒无敌。
 */
public class VoidFallListener implements Listener {
    private final ZalraNoIsland plugin;

    public VoidFallListener(ZalraNoIsland plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onVoidDamage(EntityDamageEvent event) {
        if (event.getCause() != EntityDamageEvent.DamageCause.VOID) return;
        if (!(event.getEntity() instanceof Player player)) return;
        if (!isActiveIn(player.getWorld())) return;
        event.setCancelled(true);
        rescue(player);
        player.teleport(pullTarget(player));
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location to = event.getTo();
        if (to == null || to.getWorld() == null || to.getY() >= to.getWorld().getMinHeight()) return;
        if (!isActiveIn(to.getWorld())) return;
        rescue(event.getPlayer());
        event.setTo(pullTarget(event.getPlayer()));
    }

    private boolean isActiveIn(World world) {
        WorldManager wm = plugin.getPluginRegister().getWorldManager();
        if (!plugin.getPluginRegister().getSettingsConfig().isVoidPullEnabled()) return false;
        return world.equals(wm.getIslandsWorld()) || world.equals(wm.getIslandsNetherWorld()) || world.equals(wm.getIslandsEndWorld());
    }

    /**
     * 岛屿出生点附近的地面上方 upward-offset 格；找不到地面时用出生点本身。
     */
    private Location pullTarget(Player player) {
        PlayerWorldData data = plugin.getPluginRegister().getWorldDataManager().getPlayerWorld(player.getUniqueId());
        Location spawn = data != null ? data.getSpawnLocation() : null;
        if (spawn == null) return plugin.getPluginRegister().getWorldManager().getDefaultWorld().getSpawnLocation();
        SettingsConfig settings = plugin.getPluginRegister().getSettingsConfig();
        World world = spawn.getWorld();
        int radius = settings.getVoidSearchRadius();
        Location target = spawn;
        search:
        for (int r = 0; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int x = spawn.getBlockX() + dx;
                    int z = spawn.getBlockZ() + dz;
                    int top = world.getHighestBlockYAt(x, z);
                    if (world.getBlockAt(x, top, z).getType().isSolid()) {
                        target = new Location(world, x + 0.5, top + 1, z + 0.5);
                        break search;
                    }
                }
            }
        }
        return target.clone().add(0, settings.getVoidUpwardOffset(), 0);
    }

    /**
     * 清除摔落距离；虚空救星天赋消耗一次次数时给予无敌秒数。
     */
    private void rescue(Player player) {
        player.setFallDistance(0f);
        TalentService talentService = plugin.getTalentService();
        if (talentService == null) return;
        if (!talentService.tryConsumeVoidCharge(player, talentService.getVoidSaviorChargesPerDay(player))) return;
        player.setInvulnerable(true);
        Bukkit.getScheduler().runTaskLater(plugin, () -> player.setInvulnerable(false),
                talentService.getVoidSaviorInvulnSeconds(player) * 20L);
    }
}
