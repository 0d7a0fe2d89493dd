/*
 * Applies per-island settings to fire and right-click use of blocks. When fireSpread is off,
 * ignition and burning on that island are cancelled. When redstoneInteract or
 * visitorDoorButtonAllowed is off, right-clicks by visitors on matching blocks are cancelled.
 * Owners and members are never blocked here.
 */
package org.zalrano.ZalraNoIsland.listeners;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.database.DatabaseManager;
import org.zalrano.ZalraNoIsland.world.WorldDataManager;

/** 火势开关与机关/门交互开关（权限）。 */
public class FireAndInteractListener implements Listener {
    private final ZalraNoIsland plugin;
    public FireAndInteractListener(ZalraNoIsland plugin){this.plugin=plugin;}

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onIgnite(BlockIgniteEvent e){
        WorldDataManager wdm = plugin.getPluginRegister().getWorldDataManager();
        UUID owner = wdm.findIslandOwnerAt(e.getBlock().getLocation());
        if (owner == null) return;
        DatabaseManager.IslandSettings s = plugin.getDatabaseManager().getIslandSettings(owner);
        if (!s.fireSpread) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onBurn(BlockBurnEvent e){
        WorldDataManager wdm = plugin.getPluginRegister().getWorldDataManager();
        UUID owner = wdm.findIslandOwnerAt(e.getBlock().getLocation());
        if (owner == null) return;
        DatabaseManager.IslandSettings s = plugin.getDatabaseManager().getIslandSettings(owner);
    if (!s.fireSpread) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent e){
        // Only right-clicks on a block are checked. Left-clicks and clicks in the air pass.
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block b = e.getClickedBlock(); if (b==null) return;
        WorldDataManager wdm = plugin.getPluginRegister().getWorldDataManager();
        UUID owner = wdm.findIslandOwnerAt(b.getLocation());
        if (owner == null) return;
    DatabaseManager.IslandSettings s = plugin.getDatabaseManager().getIslandSettings(owner);
        Player p = e.getPlayer();
        // 机关：redstoneInteract 关闭时访客不可使用
        if (!s.redstoneInteract){
            // The player counts as a member when the island the database links them to is this
            // one. A player with no island gets null, which never matches.
            boolean ownerOrMember = owner.equals(p.getUniqueId()) || owner.equals(plugin.getDatabaseManager().getIslandOwnerUuidForMember(p.getUniqueId()));
            if (!ownerOrMember) { if (isRedstoneControl(b)) e.setCancelled(true); }
        }
        // visitorDoorButtonAllowed 关闭时访客不可使用门/按钮/拉杆/栅栏门
        if (!s.visitorDoorButtonAllowed){
            boolean ownerOrMember = owner.equals(p.getUniqueId()) || owner.equals(plugin.getDatabaseManager().getIslandOwnerUuidForMember(p.getUniqueId()));
            // Buttons and levers appear in both type checks, so either setting being off blocks
            // them for visitors.
            if (!ownerOrMember) { if (isDoorOrButton(b)) e.setCancelled(true); }
        }
    }

    private boolean isRedstoneControl(Block b){
        Material m = b.getType();
        // Matches levers, repeaters, comparators and every material whose name ends in "_BUTTON".
        return m == Material.LEVER || m.name().endsWith("_BUTTON") || m == Material.REPEATER || m == Material.COMPARATOR;
    }
    private boolean isDoorOrButton(Block b){
        Material m = b.getType();
        // Name matching catches every "_DOOR" material and fence gates through "_GATE". Trapdoor
        // names end in "TRAPDOOR" with no underscore before "DOOR", so they do not match.
        return m.name().endsWith("_DOOR") || m.name().endsWith("_BUTTON") || m == Material.LEVER || m.name().endsWith("_GATE");
    }
}
