package org.zalrano.ZalraNoIsland.listeners;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.PvpConfig;
import org.zalrano.ZalraNoIsland.gui.PvpGUI;
import org.zalrano.ZalraNoIsland.pvp.PvpManager;

/**
 * PVP 世界（前缀_N）内的对局事件：死亡记战绩并结束对局、死亡掉落、摔落伤害、退出游戏离开对局与等待队列。
 */
public class PvpListener implements Listener {
    private final PvpConfig cfg;
    private final PvpManager mgr;

    public PvpListener(ZalraNoIsland plugin, PvpConfig cfg, PvpManager mgr) {
        this.cfg = cfg;
        this.mgr = mgr;
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent e) {
        Player victim = e.getEntity();
        if (!isPvpWorld(victim.getWorld())) return;
        Player killer = victim.getKiller();
        if (killer != null && killer != victim) mgr.recordKillDeath(killer, victim);
        else mgr.recordDeathOnly(victim);
        // death_drop off: the items stay with the player instead of falling in the arena.
        if (!cfg.isDeathDrop()) {
            e.setKeepInventory(true);
            e.getDrops().clear();
        }
        PvpManager.Instance ins = findInstance(victim);
        // endMatchWithWinner cancels and nulls both timers while running stays true until the
        // cleanup, so a running match without timers has already ended (e.g. both players died).
        if (ins == null || !ins.running || (ins.invulnTask == null && ins.matchTask == null)) return;
        Player winner = killer != null && killer != victim && ins.players.contains(killer.getUniqueId()) ? killer : null;
        if (winner == null) {
            for (UUID id : ins.players) {
                Player p = Bukkit.getPlayer(id);
                if (p != null && p.isOnline() && !id.equals(victim.getUniqueId())) { winner = p; break; }
            }
        }
        mgr.endMatchWithWinner(ins, winner, victim.getName());
    }

    /**
     * world.gamerules.fallDamage, which PvpManager does not set as a game rule. The invulnerable
     * start needs nothing here: PvpManager makes the players invulnerable for the countdown.
     */
    @EventHandler(ignoreCancelled = true)
    public void onFallDamage(EntityDamageEvent e) {
        if (e.getCause() != EntityDamageEvent.DamageCause.FALL || cfg.getGameRuleFallDamage()) return;
        if (e.getEntity() instanceof Player p && isPvpWorld(p.getWorld())) e.setCancelled(true);
    }

    /**
     * Like /pvp quit: the player leaves the match and is sent to the main world's spawn. The match
     * runs on and its timeout judges the remaining player.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        if (PvpGUI.isWaiting(p.getUniqueId())) PvpGUI.leaveQueue(p);
        if (!isPvpWorld(p.getWorld())) return;
        mgr.handlePlayerQuit(p);
        p.teleport(Bukkit.getWorlds().get(0).getSpawnLocation());
    }

    /** Prefix plus an underscore, as in PvpCommand: with prefix "pvp", "pvp_1" matches but "pvp1" does not. */
    private boolean isPvpWorld(World w) {
        return w != null && w.getName().startsWith(cfg.getWorldNamePrefix() + "_");
    }

    /** The instance the player plays in, looked up as PvpManager.surrender does. */
    private PvpManager.Instance findInstance(Player p) {
        for (PvpManager.Instance ins : mgr.getInstances()) {
            if (ins.players.contains(p.getUniqueId())) return ins;
        }
        return null;
    }
}
