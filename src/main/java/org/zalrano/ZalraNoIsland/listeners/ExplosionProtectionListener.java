/*
 * Reduces explosion damage on islands whose explosionProtection setting is on. The island is found
 * from where the explosion happens. For entity explosions, each affected block may be removed from
 * the destroy list depending on a talent-derived scale taken from players in that world. For
 * block-caused explosions, the destroy list is emptied completely.
 */
package org.zalrano.ZalraNoIsland.listeners;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.database.DatabaseManager;
import org.zalrano.ZalraNoIsland.world.WorldDataManager;

/**
 * 爆炸保护：当岛屿设置 explosionProtection=true 时，减免或阻止岛屿内的爆炸破坏。
 */
public class ExplosionProtectionListener implements Listener {
    private final ZalraNoIsland plugin;
    public ExplosionProtectionListener(ZalraNoIsland plugin) { this.plugin = plugin; }

    @EventHandler(ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        Location loc = event.getLocation();
        WorldDataManager wdm = plugin.getPluginRegister().getWorldDataManager();
        UUID owner = wdm.findIslandOwnerAt(loc);
        // Explosions centred outside any island are not changed, even if their blast list reaches
        // island blocks.
        if (owner == null) return;
    DatabaseManager.IslandSettings settings = plugin.getDatabaseManager().getIslandSettings(owner);
        if (settings.explosionProtection) {
            // 爆炸源为拥有绕过权限的玩家时不处理
            Object src = event.getEntity();
            if (src instanceof Player p) {
                // An explosion caused directly by a player with the bypass permission keeps its
                // full block list.
                if (p.hasPermission("guyueisland.bypass.explosion")) return;
            }
            try {
                // 岛内爆炸逐格判定：根据玩家的“抵抗结构爆炸概率”削减一定比例的破坏方块
                List<Block> list = event.blockList();
                // The loop walks backwards, so removing index i does not shift blocks that have
                // not been visited yet.
                for (int i = list.size()-1; i>=0; i--) {
                    Block b = list.get(i);
                    double keepScale = 0.0;
                    try {
                        // 取同世界所有玩家中最大的保留比例
                        for (Player pl : b.getWorld().getPlayers()) {
                            if (pl.getWorld() != b.getWorld()) continue;
                            double sc = plugin.getTalentService()!=null? plugin.getTalentService().getStructureExplosionBlockScale(pl) : 1.0; // 默认破坏全部(1.0)
                            // The highest keep fraction among the players wins. For example,
                            // scales of 1.0 and 0.2 give keep values of 0 and 0.8, so keepScale is
                            // 0.8.
                            keepScale = Math.max(keepScale, 1.0 - sc); // sc=1 -> keep=0; sc=0.2 -> keep=0.8
                        }
                    } catch (Throwable ignored) {}
                    if (keepScale <= 0.0) { list.remove(i); continue; }
                    // 随机保留：如果 keepScale<1 则有 keepScale 概率该方块不会被破坏
                    if (Math.random() < keepScale) {
                        list.remove(i);
                    }
                }
            } catch (Throwable ignored) {
                // If anything fails while filtering, every block is protected.
                event.blockList().clear();
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        Location loc = event.getBlock().getLocation();
        WorldDataManager wdm = plugin.getPluginRegister().getWorldDataManager();
        UUID owner = wdm.findIslandOwnerAt(loc);
        if (owner == null) return;
    DatabaseManager.IslandSettings settings = plugin.getDatabaseManager().getIslandSettings(owner);
        if (settings.explosionProtection) {
            // 方块爆炸：全部保留
            event.blockList().clear();
        }
    }
}
