/*
 * On each player death, checks the master keep-inventory switch and then the switch for whichever
 * of the three island worlds the player died in. When both allow it, items and levels are kept and
 * both item drops and dropped experience are cleared.
 */
package org.zalrano.ZalraNoIsland.listeners;

import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.SettingsConfig;
import org.zalrano.ZalraNoIsland.world.WorldManager;

/**
 * 死亡不掉落监听器
 * 在岛屿世界（主世界/下界/末地，按 settings.yml 的 keep-inventory.* 分别开关）死亡时保留背包和等级，
 * 不掉落物品和经验。其他世界（包括 PvP 世界）不处理。
 */
public class KeepInventoryListener implements Listener {
    private final ZalraNoIsland plugin;

    public KeepInventoryListener(ZalraNoIsland plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        if (!keepsIn(event.getEntity().getWorld())) return;
        event.setKeepInventory(true);
        event.setKeepLevel(true);
        // Clearing the drop list and zeroing dropped experience means nothing is spawned at the
        // death point, in addition to the kept inventory and level.
        event.getDrops().clear();
        event.setDroppedExp(0);
    }

    private boolean keepsIn(World world) {
        SettingsConfig settings = plugin.getPluginRegister().getSettingsConfig();
        WorldManager wm = plugin.getPluginRegister().getWorldManager();
        // A null world or a disabled master switch returns false before any world comparison.
        // Worlds other than the three island worlds fall through to false at the end.
        if (world == null || !settings.isKeepInventoryEnabled()) return false;
        if (world.equals(wm.getIslandsWorld())) return settings.isKeepInventoryInIslands();
        if (world.equals(wm.getIslandsNetherWorld())) return settings.isKeepInventoryInNether();
        if (world.equals(wm.getIslandsEndWorld())) return settings.isKeepInventoryInEnd();
        return false;
    }
}
