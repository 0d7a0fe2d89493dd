package org.zalrano.ZalraNoIsland.listeners;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;

/**
 * 生物破坏开关：岛屿规则 mob_griefing 关闭（默认）时，岛内生物不能改动方块（末影人搬方块、劫掠兽踩庄稼、凋灵等），
 * 苦力怕、凋灵等生物的爆炸也不破坏方块。
 */
public class MobGriefingListener implements Listener {
    private final ZalraNoIsland plugin;
    public MobGriefingListener(ZalraNoIsland plugin) { this.plugin = plugin; }

    /**
     * Only living non-player entities count, so falling sand and gravel still land. Door breaking
     * comes through here too, because EntityBreakDoorEvent is a kind of EntityChangeBlockEvent.
     */
    @EventHandler(ignoreCancelled = true)
    public void onChangeBlock(EntityChangeBlockEvent e) {
        if (!isMob(e.getEntity())) return;
        if (griefingOff(e.getBlock().getLocation())) e.setCancelled(true);
    }

    /**
     * Clears the whole block list, after or before ExplosionProtectionListener, which only ever
     * takes blocks off the list as well. TNT and players are left to that listener.
     */
    @EventHandler(ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent e) {
        if (!isMob(e.getEntity())) return;
        if (griefingOff(e.getLocation())) e.blockList().clear();
    }

    /** A living entity other than a player, or a projectile one shot (wither skull, ghast fireball). */
    private boolean isMob(Entity e) {
        if (e instanceof Projectile pr && pr.getShooter() instanceof Entity shooter) e = shooter;
        return e instanceof LivingEntity && !(e instanceof Player);
    }

    private boolean griefingOff(Location at) {
        UUID owner = plugin.getPluginRegister().getWorldDataManager().findIslandOwnerAt(at);
        return owner != null && !plugin.getDatabaseManager().getIslandSettings(owner).mobGriefing;
    }
}
