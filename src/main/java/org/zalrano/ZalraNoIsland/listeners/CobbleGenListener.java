/*
 * Changes freshly formed cobblestone, stone or obsidian into an ore by chance when the cobble
 * generator setting is on. One random roll per formation is checked against cumulative ore
 * probabilities, and the new block state is changed before it is placed.
 */
package org.zalrano.ZalraNoIsland.listeners;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockFormEvent;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;

public class CobbleGenListener implements Listener {
    private final ZalraNoIsland plugin;
    public CobbleGenListener(ZalraNoIsland plugin) { this.plugin = plugin; }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockForm(BlockFormEvent event) {
        if (!plugin.getPluginRegister().getSettingsConfig().isCobbleGenEnabled()) return;
        Material to = event.getNewState().getType();
        if (to != Material.COBBLESTONE && to != Material.STONE && to != Material.OBSIDIAN) return;
        // 作用到新形成的方块
        String tier = plugin.getPluginRegister().getSettingsConfig().getCobbleGenTier();
        // 将新形成的石头随机替换为矿物（概率方案），概率按层级区分
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        // Only the tier "super_low" (any case) uses the lower rates; every other tier value gets
        // the higher set.
        double coalP = (tier.equalsIgnoreCase("super_low") ? 0.005 : 0.015);
        double ironP = (tier.equalsIgnoreCase("super_low") ? 0.003 : 0.010);
        double copperP = (tier.equalsIgnoreCase("super_low") ? 0.002 : 0.0075);
        double goldP = (tier.equalsIgnoreCase("super_low") ? 0.0015 : 0.005);
        double redP = (tier.equalsIgnoreCase("super_low") ? 0.00125 : 0.004);
        double lapisP = (tier.equalsIgnoreCase("super_low") ? 0.001 : 0.003);
        double diamondP = (tier.equalsIgnoreCase("super_low") ? 0.0005 : 0.0015);
        double emeraldP = (tier.equalsIgnoreCase("super_low") ? 0.00025 : 0.00075);

        // 掷骰替换：从高价值到低价值依次判定
        double r = rnd.nextDouble();
        double acc = 0.0;
        Material replace = null;
        acc += emeraldP; if (r < acc) { replace = Material.EMERALD_ORE; } else {
            acc += diamondP; if (r < acc) { replace = Material.DIAMOND_ORE; } else {
                acc += goldP; if (r < acc) { replace = Material.GOLD_ORE; } else {
                    acc += redP; if (r < acc) { replace = Material.REDSTONE_ORE; } else {
                        acc += lapisP; if (r < acc) { replace = Material.LAPIS_ORE; } else {
                            acc += ironP; if (r < acc) { replace = Material.IRON_ORE; } else {
                                acc += copperP; if (r < acc) { replace = Material.COPPER_ORE; } else {
                                    acc += coalP; if (r < acc) { replace = Material.COAL_ORE; }
                                }
                            }
                        }
                    }
                }
            }
        }
        // A roll at or above the coal threshold leaves the formed block unchanged.
        if (replace != null) {
            // 替换新生成的方块为矿物
            event.getNewState().setType(replace);
        }
    }
}
