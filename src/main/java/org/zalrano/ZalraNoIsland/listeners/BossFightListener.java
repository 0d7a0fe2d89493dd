/*
 * Forwards the UUID of every entity death to the boss manager, which decides whether it was a
 * boss; nothing happens when no manager is registered, and any error is swallowed so the event
 * continues.
 */
package org.zalrano.ZalraNoIsland.listeners;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.boss.IslandBossManager;

public class BossFightListener implements Listener {
    private final ZalraNoIsland plugin;
    public BossFightListener(ZalraNoIsland plugin){this.plugin=plugin;}

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBossDeath(EntityDeathEvent event){
        try {
            IslandBossManager mgr = plugin.getPluginRegister().getBossManager();
            if (mgr == null) return;
            // Runs at MONITOR, after other listeners have settled the event, and is called for
            // every death, not only bosses.
            mgr.handleBossDeath(event.getEntity().getUniqueId());
        } catch (Throwable ignored) {}
    }
}
