/*
 * Stops fluid movement inside areas registered with FluidSuppressor, and on islands whose
 * fluidFlow setting is off. Flow events are checked at both their source and target blocks against
 * the suppressor. Level changes are checked at the single block involved. The island setting is
 * only read at the block where the event starts. Any error in the island lookup is swallowed, so
 * the fluid keeps moving.
 */
package org.zalrano.ZalraNoIsland.listeners;

import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.FluidLevelChangeEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.database.DatabaseManager;
import org.zalrano.ZalraNoIsland.register.PluginRegister;
import org.zalrano.ZalraNoIsland.world.FluidSuppressor;
import org.zalrano.ZalraNoIsland.world.WorldDataManager;

/** 流体抑制：抑制区域内或岛屿设置 fluidFlow 关闭时禁止流动。 */
public class FluidSuppressListener implements Listener {
    private final ZalraNoIsland plugin;
    public FluidSuppressListener(ZalraNoIsland plugin){this.plugin=plugin;}
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onFlow(BlockFromToEvent e){
        // 抑制区域或岛屿禁止流动时取消
        boolean suppressed = FluidSuppressor.get().contains(e.getBlock().getWorld(), e.getBlock()) || FluidSuppressor.get().contains(e.getToBlock().getWorld(), e.getToBlock());
        if (suppressed) { e.setCancelled(true); return; }
        try {
            // The register is taken from the plugin instance the server has registered, not from
            // the field.
            PluginRegister pr = JavaPlugin.getPlugin(ZalraNoIsland.class).getPluginRegister();
            WorldDataManager wdm = pr.getWorldDataManager();
            // Only the source block's island is used, so water flowing from outside onto an island
            // whose fluidFlow is off is not stopped here.
            UUID owner = wdm.findIslandOwnerAt(e.getBlock().getLocation());
            if (owner != null) {
                DatabaseManager.IslandSettings s = pr.getDatabaseManager().getIslandSettings(owner);
                if (!s.fluidFlow) e.setCancelled(true);
            }
        } catch (Throwable ignored) {}
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onFluidLevel(FluidLevelChangeEvent e){
        // A null block or world is ignored before either check runs.
        if (e.getBlock() == null || e.getBlock().getWorld() == null) return;
        if (FluidSuppressor.get().contains(e.getBlock().getWorld(), e.getBlock())) {
            e.setCancelled(true);
            return;
        }
        try {
            PluginRegister pr = JavaPlugin.getPlugin(ZalraNoIsland.class).getPluginRegister();
            WorldDataManager wdm = pr.getWorldDataManager();
            UUID owner = wdm.findIslandOwnerAt(e.getBlock().getLocation());
            if (owner != null) {
                DatabaseManager.IslandSettings s = pr.getDatabaseManager().getIslandSettings(owner);
                if (!s.fluidFlow) e.setCancelled(true);
            }
        } catch (Throwable ignored) {}
    }
}
